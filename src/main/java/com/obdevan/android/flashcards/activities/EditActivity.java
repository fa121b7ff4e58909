/*
 * Edits a flash card deck one card at a time. The deck's card list and a parallel list of flip
 * flags sit in this activity, and the card at currentIndex is shown in an EditFragment inside
 * R.id.container. Toolbar buttons and menu items move between cards, insert cards or delete them,
 * and each move first validates the shown card and saves it through the fragment. The deck is
 * written through the storage manager on stop, before play and when leaving, and the nested
 * handlers receive the server's replies to create and update requests. The create handler is
 * carried across a configuration change as the retained non-configuration instance, and all the
 * handlers reach the activity through weak references.
 */
package com.obdevan.android.flashcards.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdevan.android.flashcards.R;
import com.obdevan.android.flashcards.common.Constants;
import com.obdevan.android.flashcards.common.MyApplication;
import com.obdevan.android.flashcards.fragments.EditFragment;
import com.obdevan.android.flashcards.model.response.UpdateFlashCardDeckResponse;
import com.obdevan.android.flashcards.ui.interfaces.EditTextOnFocusChangeListener;
import com.obdevan.android.flashcards.ui.interfaces.EditTextOnTouchListener;
import com.obdevan.android.flashcards.utilities.creation.FlashCardBuilder;
import com.obdevan.android.library.async.AsyncFlowControlResult;
import com.obdevan.android.library.async.IAsyncFlowControllerCallback;
import com.obdevan.android.library.common.BaseEditActivity;
import com.obdevan.android.library.common.ObdeVanException;
import com.obdevan.android.library.model.FlashCard;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.model.Media;
import com.obdevan.android.library.model.StudyAid;
import com.obdevan.android.library.model.StudyAidVisibility;
import com.obdevan.android.library.model.response.CreateResponse;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.CrashlyticsHelper;
import com.obdevan.android.library.utilities.DialogHelper;
import com.obdevan.android.library.utilities.Globals;
import com.obdevan.android.library.utilities.StudyAidHelper;
import com.obdevan.android.library.utilities.UIUtils;
import com.obdevan.android.library.utilities.creation.storage.StorageManager;
import com.obdevan.android.library.utilities.creation.upload.UploadManager;
import com.obdevan.android.library.utilities.profile.ProfileService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class EditActivity extends BaseEditActivity implements
        EditFragment.OnFlashCardEditListener {

    /**
     * Intent extra holding a boolean that presets the update flag; the flag is false when the
     * extra is absent.
     */
    public static final String UPDATE_KEY = "FORCE_UPDATE";
    /**
     * Keys for onSaveInstanceState, read back by initStudyAid's restore branch after the activity
     * is recreated.
     */
    private static final String FLASHCARDS_KEY = "FLASHCARDS";
    private static final String INDEX_KEY = "INDEX";
    private static final String CACHE_STARTING_KEY = "DISK_CACHE";
    private static final String FLIPPED_KEY = "FLIPPED_CARDS";
    /**
     * Saved-state key for isInvalidOnOpening, so a discard on back still deletes a deck that began
     * invalid after a rotation.
     */
    public static final String INVALID_ON_OPENING_KEY = "INVALID_ON_OPENING";

    /**
     * Intent extra for preview mode, in which onBackPressed leaves at once without validating
     * anything.
     */
    public static final String PREVIEW_KEY = "PREVIEW";
    /**
     * Used both as the intent extra that carries an existing deck and as the saved-state key for
     * the deck.
     */
    public static final String DECK_KEY = "DECK";

    private static final int GALLERY_INTENT_CALLED = 2;
    private static final int GALLERY_INTENT_KITKAT_CALLED = 1;

    private TextView cardIndex;
    /**
     * Navigation buttons. updateButtons only changes their alpha, so a dimmed button still
     * receives clicks and relies on the index checks in the handlers.
     */
    private ImageView previousButton;
    private ImageView skipToFirstButton;
    private ImageView skipToLastButton;
    private ImageView nextButton;
    private ImageView flipButton;

    /**
     * Deck that is saved to disk and sent to the server. initStudyAid links its card list with
     * flashCards, and saves always pass deck, never flashCards.
     */
    private FlashCardDeck deck;
    /**
     * Read only through isPreview(); in preview mode back skips card and deck validation.
     */
    private boolean preview;
    /**
     * Starts from the intent extra and becomes true when an image is placed on a card or when
     * setUpdate is called.
     */
    private boolean update;
    /**
     * Cards in display order, indexed by currentIndex. flippedCards keeps one flag per card at the
     * same index; insertNewCard, deleteCurrentCard and saveDeck change both lists together so an
     * index finds a card and its flag.
     */
    private ArrayList<FlashCard> flashCards = new ArrayList<>();
    private ArrayList<Boolean> flippedCards = new ArrayList<>();
    /**
     * Fragment last known to be in R.id.container. Several methods look it up again from the
     * fragment manager before use, because switchCard replaces the fragment and a recreated
     * activity holds a new one.
     */
    private EditFragment editFragment;

    private EditTextOnFocusChangeListener focusChangeListener;
    private View.OnClickListener clickListener;
    private EditTextOnTouchListener touchListener;

    /**
     * Zero-based index of the shown card; the label and updateButtons receive it plus one.
     */
    private int currentIndex;

    /**
     * Orientation recorded in onCreate and compared in onPause to tell a rotation from a real
     * stop.
     */
    public int orientation;

    private String title;

    /**
     * True when the deck started as a new deck or as a single invalid card. Discarding on back
     * then removes the deck instead of keeping it.
     */
    private boolean isInvalidOnOpening;

    private static final String DISK_CACHE_SUBDIR = "deck_images";

    /**
     * Sets the screen up in a fixed order: views and the click listener, then the create handler,
     * then the deck, then the handlers, then the index label. The label needs both the views and
     * the filled card list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.inflateMenu(R.menu.menu_edit);

        // Inherited flag that lets onStop save the deck. finishWithoutSave and the discard dialog
        // clear it, and onPause clears it when the orientation changed.
        saveOnStop = true;

        // Set before initStudyAid because createDeck and the upload manager's create call receive
        // it.
        context = this;

        preview = getIntent().getBooleanExtra(PREVIEW_KEY, false);
        update = getIntent().getBooleanExtra(UPDATE_KEY, false);

        cardIndex = (TextView) findViewById(R.id.tv_index);
        skipToFirstButton = (ImageView) findViewById(R.id.btn_0);
        previousButton = (ImageView) findViewById(R.id.btn_1);
        flipButton = (ImageView) findViewById(R.id.btn_2);
        nextButton = (ImageView) findViewById(R.id.btn_3);
        skipToLastButton = (ImageView) findViewById(R.id.btn_4);

        // Must follow the findViewById calls, since the listener is attached to the buttons found
        // above.
        attachClickListener();

        initImageCache();

        // A create sent before a rotation answers the handler that sent it, which is carried
        // over to this instance so that the reply reaches this deck.
        CreateStudyAidHandler createHandler = (CreateStudyAidHandler) getLastCustomNonConfigurationInstance();
        if (createHandler == null)
            createHandler = new CreateStudyAidHandler(this);
        createHandler.activity = new WeakReference<>(this);
        createOnServerHandler = createHandler;

        // Runs after createOnServerHandler is assigned, because a deck with id 0 is created on the
        // server with that handler.
        initStudyAid(savedInstanceState);

        // Must follow initStudyAid: the handlers read deck.getTitle(), and deck is null before
        // that.
        initHandlers();

        // Shows a 1-based position; for example index 0 of a three-card deck is formatted as
        // position 1 of 3 by card_index.
        updateCardIndex(currentIndex + 1, flashCards.size());

        UIUtils.configureActionBar(this, deck.getSafeTitle(this));

        invalidateOptionsMenu();

        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    protected void onResume() {

        super.onResume();
        trackScreen(Constants.GA_SCREEN_EDIT_FLASHCARD_DECK);
        // Registered here and unregistered in onPause through the same getters, so upload results
        // are handled only between those two calls.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                getStudyAidUploadedReceiver(),
                new IntentFilter("STUDY_AID_UPLOAD_SUCCESSFUL_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                getStudyAidUploadFailedReceiver(),
                new IntentFilter("STUDY_AID_UPLOAD_FAILED_BROADCAST"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once false, saveOnStop stays false. If the orientation now differs from the one recorded
        // in onCreate, onStop does not save, and the next instance restores from the bundle
        // written in onSaveInstanceState.
        saveOnStop = saveOnStop && orientation == getResources().getConfiguration().orientation;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                getStudyAidUploadFailedReceiver());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                getStudyAidUploadedReceiver());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // a cancelled request closes the editor without saving
        if (requestCode == 1001 && resultCode == RESULT_CANCELED)
            finishWithoutSave();
        // Only non-cancelled results for MEDIA_REQUEST carry a "media" extra. PDF media is skipped,
        // so only images are placed on the card, and update is set so the change is pushed on the
        // next save.
        if (resultCode != RESULT_CANCELED
                && requestCode == MEDIA_REQUEST) {
            // A non-cancelled MEDIA_REQUEST result is read as carrying a non-null intent.
            Media media = data.getParcelableExtra("media");
            if (media != null && !"pdf_media".equals(media.type)) {
                loadBitmap(media);
                update = true;
            }
        }
    }

    /**
     * Picks the deck source in order: saved state after recreation, a deck passed in the intent,
     * or a new deck built from intent extras. Only the last two add a fragment, because after
     * recreation the fragment manager restores the fragment that was already in the container.
     */
    @Override
    protected void initStudyAid(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt(INDEX_KEY);
            flashCards = savedInstanceState
                    .getParcelableArrayList(FLASHCARDS_KEY);
            deck = savedInstanceState
                    .getParcelable(DECK_KEY);
            deck.setFlashCards(flashCards);
            // The flags come back through the serializable bundle entry as a raw ArrayList and are
            // cast to the Boolean list.
            flippedCards = (ArrayList) savedInstanceState
                    .getSerializable(FLIPPED_KEY);
            mDiskCacheStarting = savedInstanceState
                    .getBoolean(CACHE_STARTING_KEY);
            isInvalidOnOpening = savedInstanceState
                    .getBoolean(INVALID_ON_OPENING_KEY);
        }
        else if (getIntent().getParcelableExtra(EditActivity.DECK_KEY) != null) {
            deck = getIntent().getParcelableExtra(
                    EditActivity.DECK_KEY);
            // An empty deck gets one blank card, so index 0 always has a card to show.
            if (deck.getFlashCards().size() == 0) {
                deck.setFlashCards(new ArrayList<FlashCard>());
                deck.getFlashCards().add(new FlashCard());
            }
            flashCards = deck.getFlashCards();
            // Only a deck whose single card fails validation counts as invalid on opening; with
            // two or more cards the flag stays false even if some cards are invalid.
            if (flashCards.size() == 1 && validateDeck().size() > 0) {
                isInvalidOnOpening = true;
            }
            // currentIndex still holds its default 0 here, so the first card opens unflipped.
            instantiateFragment(
                    currentIndex,
                    flashCards.size() > 0 ? flashCards.get(currentIndex)
                            : new FlashCard(), false);

            // One false flag per card, so each card opens on its question side and loadBitmap
            // targets the question image.
            for (int i = 0; i < flashCards.size(); i++)
                flippedCards.add(false);
        }
        else {
            // A new deck always counts as invalid on opening, so backing out of it without a valid
            // card deletes it.
            isInvalidOnOpening = true;
            deck = FlashCardBuilder.createDeck(context, flashCards,
                    Globals.profile, getIntent().getStringExtra("TITLE"),
                    getIntent().getStringExtra("DESCRIPTION"),
                    getIntent().getStringExtra("TAGS"),
                    StudyAidVisibility.valueOf(getIntent().getStringExtra("STUDY_AID_VISIBILITY")),
                    getIntent().getBooleanExtra("STUDY_AID_COPYABLE", false));
            // The fragment starts from a blank card and the flag list gets a single false entry
            // for index 0.
            instantiateFragment(0, new FlashCard(), false);
            flippedCards.add(0, false);
        }
        // An id of 0 means the deck is not yet on the server; create it there, unless the instance
        // before a rotation already did. CreateStudyAidHandler writes the returned id back onto the
        // deck once the reply arrives.
        if (deck.getId() == 0 && getLastCustomNonConfigurationInstance() == null)
            getUploadManager().create(context, deck, createOnServerHandler);
    }

    /**
     * Clears saveOnStop before finishing, so the onStop that follows skips saveDeck and nothing is
     * written.
     */
    @Override
    protected void finishWithoutSave() {
        saveOnStop = false;
        finish();
    }

    /**
     * Adds the fragment instead of replacing it and uses no animation. Both calls are in
     * initStudyAid's first-launch branches, when the container is still empty.
     */
    private void instantiateFragment(int currentIndex, FlashCard flashCard,
            boolean isFlipped) {
        editFragment = EditFragment.newInstance(currentIndex, flashCard,
                isFlipped);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, editFragment).commit();
    }

    /**
     * One listener serves all five buttons and branches on the view id. Each move validates the
     * shown card first: errors open the card dialog and the move is dropped, otherwise the card is
     * saved into the list before the fragment is swapped.
     */
    private void attachClickListener() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up again because switchCard or recreation may have replaced the fragment
                // held in the field.
                editFragment = (EditFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.container);
                switch (v.getId()) {
                case R.id.btn_1:
                    ArrayList<String> validationErrors = editFragment
                            .validateCard();
                    if (validationErrors != null
                            && validationErrors.size() != 0) {
                        showCardFailedValidationDialog(validationErrors);
                    }
                    else {
                        editFragment.saveCard();
                        previousCard(false);
                    }
                    break;
                // Flipping only animates the button and tells the fragment; it needs no
                // validation.
                case R.id.btn_2:
                    flipButton.startAnimation(AnimationUtils.loadAnimation(
                            context, R.anim.rotate_180));
                    editFragment.handleFlip();
                    break;
                case R.id.btn_3:
                    validationErrors = editFragment.validateCard();
                    if (validationErrors != null
                            && validationErrors.size() != 0) {
                        showCardFailedValidationDialog(validationErrors);
                    }
                    else {
                        editFragment.saveCard();
                        nextCard(false);
                    }
                    break;
                case R.id.btn_0:
                    // At the first card this does nothing, so no validation dialog appears.
                    if (currentIndex > 0) {
                        validationErrors = editFragment.validateCard();
                        if (validationErrors != null
                                && validationErrors.size() != 0) {
                            showCardFailedValidationDialog(validationErrors);
                        }
                        else {
                            editFragment.saveCard();
                            skipToFirstCard();
                        }
                    }
                    break;
                case R.id.btn_4:
                    // At the last card this does nothing, mirroring skip to first.
                    if (currentIndex < flashCards.size() - 1) {
                        validationErrors = editFragment.validateCard();
                        if (validationErrors != null
                                && validationErrors.size() != 0) {
                            showCardFailedValidationDialog(validationErrors);
                        }
                        else {
                            editFragment.saveCard();
                            skipToLastCard();
                        }
                    }
                    break;
                }
            }
        };
        previousButton.setOnClickListener(clickListener);
        skipToFirstButton.setOnClickListener(clickListener);
        flipButton.setOnClickListener(clickListener);
        skipToLastButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
    }

    /**
     * The deck is saved each time the activity stops, unless saveOnStop was cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveDeck();
    }

    /**
     * Writes the deck only when saveOnStop is set and isRetrievingImage() is false. The storage
     * manager receives saveToDiskHandler and updateOnServerHandler for the disk and server
     * results.
     */
    public void saveDeck() {
        if (saveOnStop && !isRetrievingImage()) {
            editFragment = (EditFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            if (editFragment != null) {
                ArrayList<String> validationErrors = editFragment
                        .validateCard();
                // An invalid current card is dropped before saving, but only when it is not the
                // first card; an invalid first card leaves the deck unsaved. Its flip flag goes
                // with it, so the two lists stay parallel.
                if (validationErrors != null && validationErrors.size() != 0) {
                    // currentIndex > 0 keeps the first card; the upper check keeps the removals
                    // from throwing when currentIndex is past the end of the list.
                    if (currentIndex > 0
                            && currentIndex < flashCards.size()) {
                        flashCards.remove(flashCards.get(currentIndex));
                        flippedCards.remove(currentIndex);
                        getStorageManager()
                                .save(this, deck, FlashCardDeck.class,
                                        saveToDiskHandler,
                                        updateOnServerHandler);
                    }
                }
                else {
                    editFragment.saveCard();
                    getStorageManager().save(this, deck,
                            FlashCardDeck.class, saveToDiskHandler,
                            updateOnServerHandler);
                }
            }
        }
    }

    /**
     * Preview mode leaves at once. Otherwise the shown card is validated first: with several cards
     * an invalid card only opens the card dialog and the activity stays, and with one card the
     * deck dialog asks whether to discard. A valid card is saved, then the whole deck is
     * validated; an invalid deck asks before leaving, and a valid one leaves with the slide
     * animation.
     */
    @Override
    public void onBackPressed() {

        if (isPreview()) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left_no_fade,
                    R.anim.slide_out_right_no_fade);
        }
        else {
            editFragment = (EditFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            ArrayList<String> validationErrors;
            if (editFragment != null) {
                validationErrors = editFragment.validateCard();
                if (validationErrors != null && validationErrors.size() != 0) {
                    // Counts the deck's own list here, which decides between the card dialog and
                    // the discard dialog.
                    if (deck.getFlashCards().size() > 1) {
                        showCardFailedValidationDialog(validationErrors);
                    }
                    else {

                        DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Clearing saveOnStop keeps onStop from saving the discarded deck.
                                // A deck that began invalid is then deleted, on the server when it
                                // already has an id, otherwise on disk under its title.
                                saveOnStop = false;
                                if (isInvalidOnOpening) {
                                    if (deck.getId() > 0) {
                                        StudyAidHelper.deleteStudyAid(
                                                EditActivity.this,
                                                deck.getId(), new Handler());
                                    }
                                    else {
                                        getStorageManager().delete(context,
                                                deck.getTitle());
                                    }
                                }
                                superOnBackPressed();
                            }
                        };

                        showDeckFailedValidationDialog(validationErrors,
                                yesClickListener);
                    }
                    // Returns before saveCard, so an invalid card is never saved into the list
                    // here.
                    return;
                }
                editFragment.saveCard();
            }

            validationErrors = validateDeck();
            if (validationErrors != null && validationErrors.size() != 0) {
                DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves without clearing saveOnStop, so onStop still saves the deck even
                        // though it failed validation.
                        superOnBackPressed();
                    }
                };
                showDeckFailedValidationDialog(validationErrors,
                        yesClickListener);
            }
            else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left_no_fade,
                        R.anim.slide_out_right_no_fade);
            }
        }
    }

    /**
     * Home behaves like back and returns true at once; every other item acts and then falls
     * through to the base handler's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.action_add_image:
            onAddImageOptionSelected();
            break;
        case R.id.action_delete_card:
            onDeleteCardOptionSelected();
            break;
        case R.id.action_delete_study_aid:
            onDeleteStudyAidOptionSelected(deck.getId());
            break;
        case R.id.action_discard_changes:
            onDiscardChangesOptionSelected();
            break;
        case R.id.action_play_study_aid:
            onPlayOptionSelected(deck, FlashCardDeck.class);
            break;
        case R.id.action_insert_card:
            onInsertCardOptionSelected();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The target view comes from the current card's flip flag, not from id: the answer image view
     * when flipped, otherwise the question image view. The choice is stored in the inherited
     * imageViewId.
     */
    @Override
    public void loadBitmap(String imagePath, int id) {
        imageViewId = flippedCards.get(currentIndex) ? R.id.iv_answer_image_content
                : R.id.iv_question_image_content;

        editFragment.loadBitmap(imagePath, imageViewId);
    }

    /**
     * Same choice of view as the path overload, for media returned by the picker.
     */
    public void loadBitmap(Media media) {
        imageViewId = flippedCards.get(currentIndex) ? R.id.iv_answer_image_content
                : R.id.iv_question_image_content;

        editFragment.loadBitmap(media, imageViewId);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Stores card at currentIndex: it replaces the entry there, or appends when currentIndex is at
     * or past the end, for example index 0 in an empty list. The label is refreshed because an
     * append changes the total.
     */
    @Override
    public void addCard(FlashCard card) {
        Log.i(this.getClass().getSimpleName(), "addCard() has been called");
        Log.i("flashcards = ", "" + flashCards.size());
        Log.i("current Index = ", "" + currentIndex);
        if (this.currentIndex >= flashCards.size()) {
            flashCards.add(card);
        }
        else {
            flashCards.set(currentIndex, card);
        }
        updateCardIndex(this.currentIndex + 1, flashCards.size());
    }

    /**
     * Same replace-or-append rule as addCard, applied to the flag list.
     */
    @Override
    public void storeFlippedState(boolean isFlipped) {
        if (this.currentIndex >= flippedCards.size()) {
            flippedCards.add(isFlipped);
        }
        else {
            flippedCards.set(currentIndex, isFlipped);
        }
    }

    /**
     * Reached from the anonymous dialog listeners, where a plain super call would not reach this
     * activity. It runs the base back handling and skips this class's validation.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Removes the current card and shows a neighbour. Deleting the last card steps back one.
     * Deleting any other card steps back one index and then forward, so the card that moved into
     * this slot is shown. For example, deleting index 1 of 4 leaves index 1 showing the former
     * third card. The only remaining card is never removed. Its flip flag is removed with it.
     */
    public void deleteCurrentCard() {
        // Clamps an index that lies past the end, so the removals below work on the last card.
        if (currentIndex >= flashCards.size()) {
            currentIndex = flashCards.size() - 1;
        }

        if (flashCards.size() > 1) {
            // The flag is removed first, while currentIndex still points at the card being
            // deleted.
            flippedCards.remove(currentIndex);
            if (currentIndex == flashCards.size() - 1) {
                flashCards.remove(currentIndex);
                previousCard(true);
            }
            else {
                flashCards.remove(currentIndex);
                // Steps back one so that nextCard's increment lands on the same index, which now
                // holds the following card.
                currentIndex--;
                nextCard(true);
            }
        }
        else if (currentIndex > 0) {
            previousCard(true);
        }
    }

    /**
     * Inserts a blank card and a false flag right after the current card and shows it; at index 2
     * of 5 the new card becomes index 3, shown as 4 of 6. The fragment is created with a null
     * card.
     */
    private void insertNewCard() {
        currentIndex++;
        flashCards.add(currentIndex, new FlashCard());
        flippedCards.add(currentIndex, false);
        editFragment = EditFragment.newInstance(currentIndex, null, false);
        Log.i("insertNewCard()", "adding new card");
        switchCard(editFragment, editFragment.getClass().getSimpleName(),
                R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
        updateCardIndex(currentIndex + 1, flashCards.size());
    }

    /**
     * Moves forward only when a next card exists, and the caller must already have saved the shown
     * card. currentWasDeleted selects the delayed entry and slide-up exit animations used after a
     * delete.
     */
    private void nextCard(boolean currentWasDeleted) {
        Log.i(this.getClass().getSimpleName(), "nextCard() has been called");
        if (currentIndex < flashCards.size() - 1) {
            Log.i("flashcards = ", "" + flashCards.size());
            Log.i("current Index = ", "" + currentIndex);
            currentIndex++;
            Fragment fragment = EditFragment.newInstance(currentIndex,
                    flashCards.get(currentIndex),
                    flippedCards.get(currentIndex));
            Log.i("nextCard()", "opening existing card for editing");
            switchCard(
                    fragment,
                    fragment.getClass().getSimpleName(),
                    currentWasDeleted ? R.anim.slide_in_right_no_fade_medium_delay
                            : R.anim.slide_in_right_no_fade,
                    currentWasDeleted ? R.anim.slide_out_up_fast
                            : R.anim.slide_out_left_no_fade);
            updateCardIndex(currentIndex + 1, flashCards.size());
        }
    }

    /**
     * Moves back only when currentIndex > 0; the animations follow the same rule as nextCard,
     * sliding the other way.
     */
    private void previousCard(boolean currentWasDeleted) {
        Log.i(this.getClass().getSimpleName(), "previousCard() has been called");
        Log.i("flashcards = ", "" + flashCards.size());
        if (currentIndex > 0) {
            currentIndex--;
            Fragment fragment = EditFragment.newInstance(currentIndex,
                    flashCards.get(currentIndex),
                    flippedCards.get(currentIndex));
            Log.i("previousCard()", "opening existing card for editing");
            switchCard(
                    fragment,
                    fragment.getClass().getSimpleName(),
                    currentWasDeleted ? R.anim.slide_in_left_no_fade_medium_delay
                            : R.anim.slide_in_left_no_fade,
                    currentWasDeleted ? R.anim.slide_out_up_fast
                            : R.anim.slide_out_right_no_fade);
            updateCardIndex(currentIndex + 1, flashCards.size());
        }
    }

    /**
     * Requires a non-empty list; the click handler calls it only when currentIndex is below the
     * last index.
     */
    private void skipToLastCard() {
        currentIndex = flashCards.size() - 1;
        Fragment fragment = EditFragment.newInstance(currentIndex,
                flashCards.get(currentIndex), flippedCards.get(currentIndex));
        Log.i("nextCard()", "opening existing card for editing");
        switchCard(fragment, fragment.getClass().getSimpleName(),
                R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
        updateCardIndex(currentIndex + 1, flashCards.size());
    }

    /**
     * Requires at least one card; the click handler calls it only when currentIndex > 0.
     */
    private void skipToFirstCard() {
        currentIndex = 0;
        Fragment fragment = EditFragment.newInstance(currentIndex,
                flashCards.get(currentIndex), flippedCards.get(currentIndex));
        Log.i("nextCard()", "opening existing card for editing");
        switchCard(fragment, fragment.getClass().getSimpleName(),
                R.anim.slide_in_left_no_fade, R.anim.slide_out_right_no_fade);
        updateCardIndex(currentIndex + 1, flashCards.size());
    }

    /**
     * Takes the 1-based position, not the index; the parameter hides the field of the same name.
     */
    private void updateCardIndex(int currentIndex, int totalCards) {
        cardIndex.setText(String.format(getString(R.string.card_index),
                currentIndex, totalCards));
        updateButtons(currentIndex);
    }

    /**
     * For position p, next and last are dimmed when p equals the card count, and previous and
     * first when p <= 1. A one-card deck at position 1 dims all four.
     */
    private void updateButtons(int currentIndex) {
        if (currentIndex == flashCards.size()) {
            nextButton.setAlpha(0.4f);
            skipToLastButton.setAlpha(0.4f);
        }
        else {
            nextButton.setAlpha(1f);
            skipToLastButton.setAlpha(1f);
        }

        if (currentIndex <= 1) {
            previousButton.setAlpha(0.4f);
            skipToFirstButton.setAlpha(0.4f);
        }
        else {
            previousButton.setAlpha(1f);
            skipToFirstButton.setAlpha(1f);
        }
    }

    /**
     * Returns an empty list when the deck is valid. A missing or empty deck yields the no-cards
     * message. Otherwise the check stops at the first card whose question or answer side has
     * neither text nor an image and returns that single message.
     */
    private ArrayList<String> validateDeck() {
        ArrayList<String> validationErrors = new ArrayList<>();
        if (deck == null || deck.getFlashCards() == null
                || deck.getFlashCards().size() == 0) {
            validationErrors.add(getString(R.string.validation_deck_has_no_cards_message));
            return validationErrors;
        }

        for (FlashCard card : deck.getFlashCards()) {
            boolean questionFilled = !TextUtils.isEmpty(card.getQuestion())
                    || card.hasQuestionImage();
            boolean answerFilled = !TextUtils.isEmpty(card.getAnswer())
                    || card.hasAnswerImage();

            if (!questionFilled || !answerFilled) {
                validationErrors
                        .add(getString(R.string.validation_deck_not_valid_message));
                return validationErrors;
            }
        }
        return validationErrors;
    }

    /**
     * Lists each error on its own line after a bullet. Past the first card the dialog offers two
     * buttons, one that only closes it and one that deletes the current card; on the first card
     * only an information dialog appears, so deleting that card is never offered.
     */
    private void showCardFailedValidationDialog(
            ArrayList<String> validationErrors) {
        if (validationErrors != null && validationErrors.size() > 0) {
            StringBuilder errorStringBuilder = new StringBuilder();

            errorStringBuilder
                    .append(getString(R.string.validation_card_not_valid_message));

            for (String error : validationErrors) {
                errorStringBuilder.append(String.format("\n%s %s", Html
                        .fromHtml("&#8226;"), error));
            }

            if (currentIndex > 0) {
                DialogHelper.showDialogWithOptions(
                        this,
                        getString(R.string.validation_dialog_title),
                        errorStringBuilder.toString(),
                        getString(R.string.validation_card_btn_positive),
                        getString(R.string.validation_card_btn_negative),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                deleteCurrentCard();
                                dialog.cancel();
                            }
                        });
            }
            else {
                DialogHelper.showDialog(this,
                        getString(R.string.validation_dialog_title),
                        errorStringBuilder.toString());
            }
        }
    }

    /**
     * Joins the errors with no separator and adds the discard prompt after a blank line. The yes
     * button runs the caller's listener, and the no button only closes the dialog, leaving the
     * user in the editor.
     */
    private void showDeckFailedValidationDialog(
            ArrayList<String> validationErrors, DialogInterface.OnClickListener yesClickListener) {
        if (validationErrors != null && validationErrors.size() > 0) {
            StringBuilder errorStringBuilder = new StringBuilder();

            for (String error : validationErrors) {
                errorStringBuilder.append(error);
            }

            errorStringBuilder.append(String.format("\n\n%s",
                    getString(R.string.validation_discard_message)));

            DialogHelper.showDialogWithOptions(this,
                    getString(R.string.validation_dialog_title),
                    errorStringBuilder.toString(), getString(R.string.yes),
                    getString(R.string.no), yesClickListener,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        }
    }

    /**
     * Returns null for any index at or past the end of the list; a negative index throws from
     * ArrayList.get.
     */
    @Override
    public FlashCard getFlashCard(int index) {
        return index < flashCards.size() ? flashCards.get(index) : null;
    }

    @Override
    public boolean isPreview() {
        return preview;
    }

    @Override
    public void setUpdate(boolean update) {
        this.update = update;
    }

    @Override
    public void setEditFragment(EditFragment fragment) {
        this.editFragment = fragment;
    }

    /**
     * Replaces rather than adds, so the container holds one card fragment. Nothing goes on the
     * back stack, so back never steps through earlier cards.
     */
    public void switchCard(Fragment fragment, String tag, int enterAnim,
            int exitAnim) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(enterAnim, exitAnim);
        fragmentTransaction.replace(R.id.container, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * Hands the create handler to the instance built after a configuration change, where onCreate
     * repoints its weak reference.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return createOnServerHandler;
    }

    /**
     * Stores every value that initStudyAid's restore branch reads. The deck and its card list are
     * stored separately, and restore attaches the list to the deck again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(this.getClass().getSimpleName(),
                "onSaveInstanceState() has been called");
        super.onSaveInstanceState(outState);
        outState.putInt(INDEX_KEY, currentIndex);
        outState.putParcelable(DECK_KEY, deck);
        outState.putParcelableArrayList(FLASHCARDS_KEY, flashCards);
        outState.putSerializable(FLIPPED_KEY, flippedCards);
        outState.putBoolean(CACHE_STARTING_KEY, mDiskCacheStarting);
        outState.putBoolean(INVALID_ON_OPENING_KEY, isInvalidOnOpening);
    }

    /**
     * Passes the cached image's path to the fragment, marked as the answer image when id is the
     * answer view. The fragment is looked up only when the field is unset.
     */
    @Override
    public void beforeImageCached(Bitmap image, String imagePath, int id) {
        if (editFragment == null)
            editFragment = (EditFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
        editFragment.setImageContent(imagePath,
                id == R.id.iv_answer_image_content);
    }

    /**
     * The disk-save and delete handlers receive the deck's title at the moment of this call.
     */
    private void initHandlers() {
        saveToDiskHandler = new SaveStudyAidToDiskHandler(this, deck.getTitle());
        updateOnServerHandler = new UpdateFlashCardDeckHandler(
                this);
        playStudyAidUpdateOnServerHandler = new PlayDeckUpdateOnServerHandler(
                this);
        deleteStudyAidHandler = new DeleteStudyAidHandler(this,
                deck.getTitle());
    }

    /**
     * Narrows the inherited result to this app's application class, whose storage and upload
     * managers the two methods below return.
     */
    @Override
    public MyApplication getMyApplication() {
        return (MyApplication) super.getMyApplication();
    }

    @Override
    protected StorageManager getStorageManager() {
        return getMyApplication().getStorageManager();
    }

    @Override
    protected UploadManager getUploadManager() {
        return getMyApplication().getUploadManager();
    }

    /**
     * Asks for any image type; the picked media comes back through onActivityResult.
     */
    private void onAddImageOptionSelected() {
        launchImageIntent(deck.getId(), "image/*", "image");
    }

    /**
     * Inserts only after the shown card passes validation and is saved; otherwise the card dialog
     * appears and nothing is inserted.
     */
    private void onInsertCardOptionSelected() {
        ArrayList<String> validationErrors = editFragment.validateCard();
        if (validationErrors != null && validationErrors.size() != 0) {
            showCardFailedValidationDialog(validationErrors);
        }
        else {
            editFragment.saveCard();
            insertNewCard();
        }
    }

    private void onDeleteCardOptionSelected() {
        deleteCurrentCard();
    }

    /**
     * Needs a connection, otherwise only the connection dialog appears. It validates and saves the
     * shown card, then saves this.deck with the play handlers rather than the studyAid argument,
     * so playback starts from the server reply. The progress dialog is hidden here only when
     * validation fails.
     */
    @Override
    protected void onPlayOptionSelected(StudyAid studyAid, Class clazz) {
        if (ApiClient.getInstance().doesDeviceHaveConnection(this)) {
            this.playStudyAidService
                    .saveConsumptionAppPromptShownPreference((BaseEditActivity) context);
            editFragment = (EditFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            if (editFragment != null) {
                showProgressDialog(R.string.saving_dialog_message, false);
                ArrayList<String> validationErrors = editFragment
                        .validateCard();
                if (validationErrors != null && validationErrors.size() != 0) {
                    hideLoadingProgressDialog();
                    showCardFailedValidationDialog(validationErrors);
                }
                else {
                    editFragment.saveCard();
                    getStorageManager()
                            .save(context,
                                    deck,
                                    FlashCardDeck.class,
                                    playStudyAidSaveToDiskHandler,
                                    playStudyAidUpdateOnServerHandler);
                }
            }
        }
        else {
            DialogHelper.showConnectionErrorDialog(this);
        }
    }

    /**
     * Handles the server reply to a deck update. It holds the activity weakly so a pending message
     * does not keep a finished activity alive. A reply that arrives after the activity was
     * collected is dropped.
     */
    private static class UpdateFlashCardDeckHandler extends Handler {

        /**
         * Weak, so get() returns null once the activity has been collected.
         */
        private final WeakReference<EditActivity> activity;

        public UpdateFlashCardDeckHandler(EditActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Hooks that PlayDeckUpdateOnServerHandler overrides; here success and failure go to the
         * activity's upload callbacks.
         */
        protected void onImagelessUpdateSuccessful(FlashCardDeck deck) {
            activity.get().onStudyAidUploaded(deck.getId(), deck.getTitle());
        }

        protected void onUpdateFailed(FlashCardDeck flashCardDeck) {
            activity.get().onStudyAidUploadFailed(flashCardDeck);
        }

        protected void uploadImages(FlashCardDeck flashCardDeck) {
            getActivity()
                    .getUploadManager()
                    .uploadImages(getActivity(), getActivity(), flashCardDeck);
        }

        /**
         * May return null after the activity has been collected.
         */
        protected EditActivity getActivity() {
            return activity.get();
        }

        /**
         * Reads the reply from the message bundle: a JSON "response" string, an "error" string, or
         * neither. A successful response with a positive id reports success; one with id <= 0
         * reports nothing. An unsuccessful or unparseable response reports failure, and a missing
         * response also shows a connection error dialog.
         */
        @Override
        public void handleMessage(Message m) {
            if (activity.get() == null)
                return;
            // Uses the deck the activity holds now, not the deck that was sent with the request.
            FlashCardDeck deck = activity.get().deck;
            // removeUpload is never changed, so the upload entry for this deck id is removed after
            // every reply that finds the activity, whether it succeeded or failed.
            boolean removeUpload = true;
            try {
                Bundle b = m.getData();
                if (b.containsKey("response")) {
                    String dataString = b.getString("response");
                    try {
                        JSONObject json = new JSONObject(dataString);

                        if (json.optBoolean("success")) {
                            UpdateFlashCardDeckResponse response = new UpdateFlashCardDeckResponse(
                                    json);

                            // A success with id <= 0 calls neither hook and only falls through to
                            // the finally block.
                            if (response.getId() > 0) {
                                onImagelessUpdateSuccessful(deck);
                                Log.d("EditActivity.updateOnServerHandler",
                                        String.format(
                                                "Flash card deck %s updated on server.",
                                                response.getId()));
                            }
                        }
                        else {
                            Log.d("EditActivity.updateOnServerHandler",
                                    "Update on server failed. Saving to disk...");
                            onUpdateFailed(deck);
                        }
                    } catch (Exception ex) {
                        // Also reached when the success hook itself throws, so that case ends in
                        // onUpdateFailed as well.
                        Log.e("EditActivity.updateOnServerHandler", dataString);
                        Log.e("EditActivity.updateOnServerHandler",
                                ex.toString());
                        String logMessage = String
                                .format("Upload of %s by %s failed:id=%s",
                                        deck.getTitle(),
                                        deck.getPublicAuthor(),
                                        deck.getId()
                                );
                        CrashlyticsHelper
                                .logNonFatalException(
                                        activity.get(),
                                        new ObdeVanException(
                                                "EditActivity.UpdateFlashCardDeckHandler:"
                                                        + logMessage,
                                                ex));
                        onUpdateFailed(deck);
                    }
                }
                else {
                    // The server's error text is shown when present, otherwise the generic
                    // upload-failed message.
                    if (b.containsKey("error")) {
                        DialogHelper.showConnectionErrorDialog(
                                activity.get(),
                                b.getString("error"));
                    }
                    else {
                        DialogHelper.showConnectionErrorDialog(
                                activity.get(),
                                R.string.upload_failed_message);
                    }
                    onUpdateFailed(deck);
                }
            } finally {
                if (removeUpload) {
                    UploadManager.removeUpload(deck.getId());
                }
            }
        }

    }

    /**
     * Parses replies the same way, but success starts playback of the deck and failure shows the
     * could-not-save dialog instead of the upload callbacks.
     */
    private static class PlayDeckUpdateOnServerHandler extends
            UpdateFlashCardDeckHandler {

        public PlayDeckUpdateOnServerHandler(EditActivity activity) {
            super(activity);
        }

        @Override
        protected void onImagelessUpdateSuccessful(FlashCardDeck flashCardDeck) {
            getActivity().playStudyAid(flashCardDeck.getId());
        }

        @Override
        protected void onUpdateFailed(final FlashCardDeck flashCardDeck) {
            showCouldNotSaveToServerDialog();
        }

        /**
         * Uploads the images with a completion callback: the upload entry is removed once all
         * tasks finish, and the deck plays only when every task succeeded.
         */
        @Override
        protected void uploadImages(final FlashCardDeck flashCardDeck) {
            getActivity()
                    .getUploadManager()
                    .uploadImages(getActivity(), getActivity(), flashCardDeck,
                            new IAsyncFlowControllerCallback() {

                                @Override
                                public void onAllTasksCompleted(
                                        AsyncFlowControlResult result, Map tasks) {
                                    UploadManager.removeUpload(flashCardDeck
                                            .getId());
                                    if (result == AsyncFlowControlResult.ALL_SUCCESSFUL) {
                                        getActivity().playStudyAid(
                                                flashCardDeck.getId());
                                    }
                                    else {
                                        showCouldNotSaveToServerDialog();
                                    }
                                }
                            });
        }

        /**
         * Shown for both an update failure and failed image uploads before play.
         */
        private void showCouldNotSaveToServerDialog() {
            DialogHelper.showDialog(
                    getActivity(),
                    R.string.play_study_aid_could_not_save_to_server_dialog_title,
                    R.string.play_study_aid_could_not_save_to_server_dialog_message);
        }
    }

    /**
     * Handles the server reply to creating a new deck. Its activity reference is not final,
     * because onCreate points it at the new instance after a rotation.
     */
    private static class CreateStudyAidHandler extends Handler {

        private WeakReference<EditActivity> activity;

        public CreateStudyAidHandler(EditActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * A message without "response" is ignored. Parsing errors are logged with the target URL
         * taken from the bundle.
         */
        @Override
        public void handleMessage(Message m) {
            Bundle b = m.getData();
            String url = b.getString("target_url");
            if (b.containsKey("response")) {
                String dataString = b.getString("response");
                try {
                    JSONObject json = new JSONObject(dataString);

                    CreateResponse response = new CreateResponse(json);

                    if (response.isSuccess()) {
                        // A successful create also requests the profile again.
                        ProfileService.requestProfile(activity.get());

                        int id = response.getId();

                        // Writing the positive id onto the deck means initStudyAid no longer sees
                        // id 0, so the deck is not created a second time.
                        if (id > 0 && activity.get().deck != null) {
                            Log.d("EditActivity.createOnServerHandler",
                                    String.format(
                                            "Flash card deck %s created on server.",
                                            id));

                            activity.get().deck.setId(id);
                        }
                    }
                    else {
                        // Any unsuccessful create is passed to the inherited quota handling with
                        // the parsed response.
                        activity.get().handleQuotaReachedError(response);
                    }
                } catch (Exception ex) {
                    Log.e("EditActivity.createOnServerHandler", ex.toString());
                    CrashlyticsHelper.logNonFatalException(activity.get(),
                            new ObdeVanException(
                                    "EditActivity.CreateStudyAidHandler:" + url,
                                    ex));
                }
            }
        }
    }
}
