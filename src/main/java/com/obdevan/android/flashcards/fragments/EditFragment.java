package com.obdevan.android.flashcards.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.obdevan.android.flashcards.R;
import com.obdevan.android.flashcards.async.FlashcardsBitmapWorkerTask;
import com.obdevan.android.flashcards.ui.animation.AnimationFactory;
import com.obdevan.android.flashcards.ui.interfaces.EditTextOnFocusChangeListener;
import com.obdevan.android.flashcards.ui.interfaces.EditTextOnTouchListener;
import com.obdevan.android.flashcards.ui.view.AutoResizeEditText;
import com.obdevan.android.flashcards.utilities.creation.FlashCardBuilder;
import com.obdevan.android.flashcards.utilities.creation.FlashCardLayoutHelper;
import com.obdevan.android.library.common.BaseEditActivity;
import com.obdevan.android.library.model.FlashCard;
import com.obdevan.android.library.model.Media;
import com.obdevan.android.library.utilities.UIUtils;
import com.obdevan.android.library.views.FetchableImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Handles building the ui provided a particular flash card has been provided
 */
public class EditFragment extends Fragment {
    //region Statics
    private static final int DEFAULT_LAYOUT_ID = 0;
    private static final String INDEX_KEY = "INDEX";
    private static final String FLIPPED_KEY = "FLIPPED";
    private static final String FLASHCARD_KEY = "FLASHCARD";
    //endregion

    //region Member Variables
    private ViewFlipper cardFlipper;

    private AutoResizeEditText questionTextContent;
    private AutoResizeEditText answerTextContent;

    private FetchableImageView questionImageContent;
    private FetchableImageView answerImageContent;

    private int frontLayoutId;
    private int backLayoutId;
    private FlashCard flashCard;
    private int index;
    private boolean isFlipped;

    /**
     * The root view inflated to this fragment
     */
    private View rootView;

    private OnFlashCardEditListener mListener;
    private MyDragListener dragListener;
    //endregion

    //region Fragment lifecycle
    public static EditFragment newInstance(int index, FlashCard flashCard, boolean isFlipped) {
        final EditFragment fragment = new EditFragment();
        final Bundle args = new Bundle();
        args.putInt(INDEX_KEY, index);
        args.putBoolean(FLIPPED_KEY, isFlipped);
        args.putParcelable(FLASHCARD_KEY, flashCard);
        fragment.setArguments(args);
        return fragment;
    }

    public EditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            index = arguments.getInt(INDEX_KEY);
            flashCard = arguments.getParcelable(FLASHCARD_KEY);
            isFlipped = arguments.getBoolean(FLIPPED_KEY);
        }

        // This overwrites the card read from the arguments, so the listener's copy wins, and
        // mListener must already be set by onAttach.
        flashCard = mListener.getFlashCard(index);
        if (savedInstanceState != null) {
            // Saved state wins over both after a rotation, so unsaved edits survive.
            isFlipped = savedInstanceState.getBoolean(FLIPPED_KEY);
            flashCard = savedInstanceState.getParcelable(FLASHCARD_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_edit, container, false);
        questionTextContent = (AutoResizeEditText) rootView.findViewById(R.id.et_question_text_content);
        // The AutoResizeEditText must be looked up before it is configured here.
        setupResizableTextView(questionTextContent);

        answerTextContent = (AutoResizeEditText) rootView.findViewById(R.id.et_answer_text_content);
        setupResizableTextView(answerTextContent);

        // Image views
        questionImageContent = (FetchableImageView) rootView.findViewById(R.id.iv_question_image_content);
        answerImageContent = (FetchableImageView) rootView.findViewById(R.id.iv_answer_image_content);

        // In preview mode images cannot be dragged and no drop zones are wired up.
        if (!mListener.isPreview()) {
            // On touch and on drag listener for images
            questionImageContent.setOnTouchListener(new MyTouchListener());
            answerImageContent.setOnTouchListener(new MyTouchListener());

            dragListener = new MyDragListener();
            rootView.findViewById(R.id.left).setOnDragListener(dragListener);
            rootView.findViewById(R.id.center).setOnDragListener(dragListener);
            rootView.findViewById(R.id.right).setOnDragListener(dragListener);
            rootView.findViewById(R.id.top).setOnDragListener(dragListener);
            rootView.findViewById(R.id.bottom).setOnDragListener(dragListener);
            // The remove zone belongs to the activity layout, so it is looked up there rather than
            // in rootView.
            getActivity().findViewById(R.id.layout_remove).setOnDragListener(dragListener);
        }

        cardFlipper = (ViewFlipper) rootView.findViewById(R.id.vf_card_flippper);

        if (flashCard != null) {
            populateViews();
        } else {
            // Default behaviour when adding a new flash card to the deck
            frontLayoutId = backLayoutId = FlashCardLayoutHelper.getTextOnlyLayout();
            // A new card starts text-only on both sides and is saved right away so the listener
            // holds it.
            saveCard();  // Saves the new flash card in the fragment
        }
        return rootView;
    }
    //endregion

    /**
     * Sets the text views within fragment to be resizable
     *
     * @param editText AutoResizeEditText
     */
    private void setupResizableTextView(AutoResizeEditText editText) {
        // AutoSizeEditText properties set
        editText.setEnabled(true);
        editText.setFocusableInTouchMode(true);
        editText.setFocusable(true);
        editText.setEnableSizeCache(false);

        // This runs before layout, so the height is usually 0 at this point.
        int finalHeight = rootView.findViewById(R.id.layout_front).getHeight();
        System.out.println("Height : " + finalHeight);
        editText.setMaxHeight(finalHeight);

        editText.setOnFocusChangeListener(new EditTextOnFocusChangeListener());
        editText.setOnTouchListener(new EditTextOnTouchListener());

        if (mListener.isPreview()) {
            editText.setEnabled(false);
            editText.setClickable(false);
            editText.setMovementMethod(null);
            // Preview cards are read-only, so the keyboard is kept hidden.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void populateViews() {
        questionTextContent.setText(flashCard.getQuestion());
        if (flashCard.mediaQuestion != null) {
            Picasso.with(getActivity())
                    .load(flashCard.mediaQuestion.url)
                    .into(questionImageContent);
        } else if (FlashCardLayoutHelper.getLayoutId(flashCard.getQuestionLayout()) != DEFAULT_LAYOUT_ID) {
            flashCard.setQuestionLayout(FlashCardLayoutHelper.getLayoutString(DEFAULT_LAYOUT_ID));
        }

        answerTextContent.setText(flashCard.getAnswer());
        if (flashCard.mediaAnswer != null) {
            Picasso.with(getActivity())
                    .load(flashCard.mediaAnswer.url)
                    .into(answerImageContent);
        } else if (FlashCardLayoutHelper.getLayoutId(flashCard.getAnswerLayout()) != DEFAULT_LAYOUT_ID) {
            flashCard.setAnswerLayout(FlashCardLayoutHelper.getLayoutString(DEFAULT_LAYOUT_ID));
        }

        frontLayoutId = FlashCardLayoutHelper.getLayoutId(flashCard.getQuestionLayout());
        backLayoutId = FlashCardLayoutHelper.getLayoutId(flashCard.getAnswerLayout());

        // setLayout also stores the ids and saves the card, so this order keeps the card model up
        // to date.
        setLayout(frontLayoutId, false);
        setLayout(backLayoutId, true);
    }

    /**
     * Flips the flash card and changes the visible side.
     *
     * @param fromOrientationChange Takes in a boolean which specifies it screen needs to be flipped instantly
     */
    public void flipCard(boolean fromOrientationChange) {
        int animationDuration;
        // After a rotation the flip is applied instantly (0 ms) rather than animated over 300 ms.
        if (fromOrientationChange) {
            animationDuration = 0;
        } else {
            animationDuration = 300;
        }

        if (isFlipped) {
            AnimationFactory.flipTransition(cardFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT, animationDuration);
        } else {
            AnimationFactory.flipTransition(cardFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, animationDuration);
        }
    }

    /**
     * Sets the layout of the view based off the drop zone selection
     *
     * @param viewId    The id of the drop zone we will be altering
     * @param isFlipped Whether the back side of the card is laid out
     */
    private void setLayout(int viewId, boolean isFlipped) {
        LinearLayout destView;
        View hasTextView;
        View hasImageView;
        if (!isFlipped) {
            destView = (LinearLayout) rootView.findViewById(R.id.layout_front); // Panel to hold layout
            hasTextView = questionTextContent;
            hasImageView = questionImageContent;
            frontLayoutId = viewId;
        } else {
            destView = (LinearLayout) rootView.findViewById(R.id.layout_back); // Panel to hold layout
            hasTextView = answerTextContent;
            hasImageView = answerImageContent;
            backLayoutId = viewId;
        }
        // Both content views are taken off the panel before being re-added, since a view can have
        // only one parent.
        destView.removeAllViews(); // removes everything in the panel
        // The drop zone id picks the arrangement: left or top puts the image first, right or
        // bottom puts the text first, center shows the image only, and any other id shows text
        // only.
        switch (viewId) {
            case R.id.left:
                // the layout containing the text and the imageView
                destView.addView(hasImageView);
                destView.addView(hasTextView);

                hasImageView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1));   // Shares the width equally
                hasTextView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1));   // Shares the width equally

                destView.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case R.id.right:
                // the layout containing the text view and the image
                destView.addView(hasTextView);
                destView.addView(hasImageView);

                hasImageView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1));   // Shares the width equally
                hasTextView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1));   // Shares the width equally

                destView.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case R.id.top:
                // the layout containing the text and the imageView
                destView.addView(hasImageView); // Adds image view to to layout
                destView.addView(hasTextView); // Adds text to layout

                hasImageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));   // Shares the height equally
                hasTextView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));   // Shares the height equally

                destView.setOrientation(LinearLayout.VERTICAL);
                break;
            case R.id.bottom:
                // the layout containing the text and the imageView
                destView.addView(hasTextView);
                destView.addView(hasImageView);

                hasImageView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));   // Shares the height equally
                hasTextView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));   // Shares the height equally

                destView.setOrientation(LinearLayout.VERTICAL);
                break;

            case R.id.center:
                destView.addView(hasImageView);
                hasImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                destView.setOrientation(LinearLayout.VERTICAL);
                break;

            default:
                // The default branch also covers the remove zone and DEFAULT_LAYOUT_ID, and it
                // drops that side's media.
                destView.addView(hasTextView);

                hasTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                destView.setOrientation(LinearLayout.VERTICAL);

                // Sets media and media id to null if view is removed
                if (isFlipped) {
                    flashCard.mediaAnswer = null;
                    flashCard.answer_media_id = 0;
                } else {
                    flashCard.mediaQuestion = null;
                    flashCard.question_media_id = 0;
                }
                break;
        }
        // Every layout change saves the card, so the model never falls behind the UI.
        saveCard(); // Saves layout ids and updated content to flash card model within fragment
    }

    /**
     * Loads a bitmap into the imageView
     *
     * @param uri The cache URI from the device
     */
    public void loadBitmap(String uri, int resId) {
        final ImageView imageView;
        if (resId == R.id.iv_question_image_content) {
            imageView = questionImageContent;
        } else {
            imageView = answerImageContent;
        }
        // The old bitmap is let go before the new load.
        recycleImageViewBitmap(imageView);  // Detaches the existing bitmap before setting the new one

        // The activity serves as the ImageCacher, so this fragment must be hosted by a
        // BaseEditActivity.
        FlashcardsBitmapWorkerTask task = new FlashcardsBitmapWorkerTask((BaseEditActivity) getActivity(), getActivity(), imageView);
        task.execute(uri);
    }

    /**
     * Loads an image into the imageView and saves the api media object to the flash card
     *
     * @param media The Media object containing the image location
     */
    public void loadBitmap(Media media, int resId) {
        ImageView imageView;
        if (resId == R.id.iv_question_image_content) {
            imageView = questionImageContent;
        } else {
            imageView = answerImageContent;
        }

        // Any resId other than the answer id is treated as the question side.
        if (resId == R.id.iv_answer_image_content) {
            flashCard.answer_media_id = media.id;
            flashCard.mediaAnswer = media;
        } else {
            flashCard.question_media_id = media.id;
            flashCard.mediaQuestion = media;
        }

        String imagePath = null;
        // The hosted URL is preferred; the direct upload location is the fallback, and if both are
        // empty nothing is loaded.
        if (!TextUtils.isEmpty(media.url)) imagePath = media.url;
        else if (!TextUtils.isEmpty(media.direct_upload_location)) imagePath = media.direct_upload_location;

        if (imagePath != null) {
            Picasso.with(getActivity())
                    .load(imagePath)
                    .into(imageView);
            setImageContent(imagePath, resId == R.id.iv_answer_image_content);
        }
    }

    /**
     * Switches the side to a layout with an image if it currently has none
     *
     * @param contentPath The image path
     */
    public void setImageContent(String contentPath, boolean isFlipped) {
        // Uses the bottom drop zone when no image layout is set
        int layoutId = (isFlipped ? backLayoutId : frontLayoutId);
        // A side that is text-only or was just removed gets moved to the bottom layout so the new
        // image is visible.
        if (layoutId == R.id.layout_remove || layoutId == DEFAULT_LAYOUT_ID) {
            setLayout(R.id.bottom, isFlipped);
        }
    }

    //region Lifecycle
    @Override
    public void onResume() {
        super.onResume();
        // Hides keyboard when touching anywhere out of the keyboard or text box
        setupUI(rootView, questionTextContent);
        setupUI(rootView, answerTextContent);
    }

    /**
     * Adds Touch listener to all GUI elements.
     *
     * @param view
     * @param aText
     */
    public void setupUI(View view, final AutoResizeEditText aText) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof AutoResizeEditText) && !(view instanceof FetchableImageView)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Blank lines are stripped only while the text size is below 50.
                    if (aText.getTextSize() < 50) {
                        aText.setText(aText.getText().toString().replaceAll("(?m)^[ \t]*\r?\n", ""));
                    }
                    // Returns false so the touch still reaches the view's own handling.
                    return false;
                }
            });
        }
        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recurses through the tree so every non-input view hides the keyboard when touched.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView, aText);
            }
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // No focused window means no keyboard to hide.
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Saves values to persist after orientation changes
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The card is saved first so the parcel holds the latest text and layout.
        saveCard();
        outState.putParcelable(FLASHCARD_KEY, flashCard);
        outState.putBoolean(FLIPPED_KEY, isFlipped);
    }

    /**
     * Recovers values to persist after orientation changes
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores a flipped card instantly after rotation; both sides are laid out again because
        // the views were recreated.
        if (isFlipped) {
            flipCard(true);
            setLayout(backLayoutId, true);
            setLayout(frontLayoutId, false);
        }
    }

    /**
     * Sets the listener
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFlashCardEditListener) activity;
            mListener.setEditFragment(this);
        } catch (ClassCastException e) {
            // The message names a different interface than the one actually required.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }
    //endregion

    public ArrayList<String> validateCard() {
        // Validation can run before any card exists, so an empty one is created.
        if (flashCard == null) {
            flashCard = new FlashCard();
        }
        ArrayList<String> errorMessages = new ArrayList<>();
        // Check text is present or layout with image is available
        boolean hasQuestionText = !TextUtils.isEmpty(questionTextContent.getText());
        // An image counts only if the layout shows an image and the card really has one.
        boolean hasQuestionImage = FlashCardLayoutHelper.layoutHasImage(frontLayoutId) && flashCard.hasQuestionImage();

        if (!hasQuestionText && !hasQuestionImage) {
            errorMessages.add(getString(R.string.validation_enter_question_message));
        }

        boolean hasAnswerText = !TextUtils.isEmpty(answerTextContent.getText());
        boolean hasAnswerImage = FlashCardLayoutHelper.layoutHasImage(backLayoutId) && flashCard.hasAnswerImage();

        if (!hasAnswerText && !hasAnswerImage) {
            errorMessages.add(getString(R.string.validation_enter_answer_message));
        }

        return errorMessages;
    }

    public void saveCard() {
        // Preview mode never writes the card back to the listener.
        if (!mListener.isPreview()) {
            Log.i(getClass().getSimpleName(), "saveCard() has been called");
            if (flashCard == null) {
                flashCard = new FlashCard();
            }
            flashCard = FlashCardBuilder.editCard(flashCard,
                    questionTextContent.getText().toString(),
                    answerTextContent.getText().toString(),
                    frontLayoutId,
                    backLayoutId);
            mListener.addCard(flashCard);
        }
    }

    //region Accessors
    public void handleFlip() {
        flipCard(false);
        // The flip animation starts from the old state, so the flag is toggled only afterwards.
        isFlipped = !isFlipped;
        mListener.storeFlippedState(isFlipped);
    }

    public int getIndex() {
        return index;
    }


    private void recycleImageViewBitmap(ImageView imageView) {
        Drawable currentDrawable = imageView.getDrawable();
        // Only bitmap drawables are detached; other drawables are left untouched.
        if (currentDrawable != null && currentDrawable instanceof BitmapDrawable) {
            // The bitmap is only detached, not recycled: the memory cache may still hold it for
            // the next load of the same image, and the collector frees it once nothing does.
            imageView.setImageBitmap(null);
        }
    }
    //endregion

    //region Inner Classes

    /**
     * Handles the listening to ViewInteractions (Drag and drop) and interactions with views.
     * Handles listening for placing elements into one of five containers or the deleter.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean consume = false;

            // Only drags started by MyTouchListener carry a View as local state; any other drag is
            // ignored.
            if (event.getLocalState() instanceof View) {
                // Views being dragged
                View view = (View) event.getLocalState();
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        if (v.getId() == R.id.layout_remove) {
                            ImageView bin = (ImageView) v.findViewById(R.id.btn_remove);
                            bin.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove_image_selected));
                        }

                        break;

                    case DragEvent.ACTION_DRAG_ENDED:
                        // A failed drop makes the dragged view visible again; a successful one is
                        // handled in ACTION_DROP.
                        if (!event.getResult()) view.setVisibility(View.VISIBLE);
                        ImageView binDefault = (ImageView) getActivity().findViewById(R.id.btn_remove);
                        binDefault.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove_image_default));
                        UIUtils.toggleView(getActivity().findViewById(R.id.layout_controls), true, getActivity(), R.anim.slide_up);
                        consume = true;
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        if (v.getId() == R.id.layout_remove) {
                            ImageView bin = (ImageView) v.findViewById(R.id.btn_remove);
                            bin.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove_image_default));
                        }
                        break;

                    case DragEvent.ACTION_DRAG_STARTED:
                        // Hide control layout on drag
                        UIUtils.toggleView(getActivity().findViewById(R.id.layout_controls), false, getActivity(), R.anim.slide_down);
                        break;

                    case DragEvent.ACTION_DROP:
                        // Used to update layout drop zone size and params
                        setLayout(v.getId(), isFlipped);

                        view.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
                // Returning true for every action keeps the zone receiving later drag events,
                // including the drop.
                consume = true;
            }
            return consume;
        }
    }

    /**
     * A touch listener listening for touch feedback on a drag element (view) to initiate a drag event on that element
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean consume = false;
            // Only ACTION_DOWN starts a drag; other touch events fall through.
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                return consume;
            } else {
                ClipData data = ClipData.newPlainText("", "");  // Interface for passing data through a drag event
                // Defines a drag shadow / the drag point will be in the middle of the view
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);


                // The view itself is passed as local state, which MyDragListener relies on.
                view.startDrag(data, shadowBuilder, view, 0); // Begins the drag action
                consume = true;
            }
            return consume;
        }


    }
    //endregion

    //region Inner Interfaces
    public interface OnFlashCardEditListener {
        void onFragmentInteraction(Uri uri);

        void setEditFragment(EditFragment fragment);

        FlashCard getFlashCard(int index);

        boolean isPreview();

        void storeFlippedState(boolean isFlipped);

        void addCard(FlashCard flashCard);

        void setUpdate(boolean isUpdate);
    }
    //endregion
}
