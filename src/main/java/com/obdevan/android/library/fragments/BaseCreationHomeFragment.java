/*
 * Base list screen for a user's study aids. On each resume it reloads the list. With a connection,
 * the subclass's online fetch replies through GetOnlineStudyAidsHandler, which rebuilds the list
 * from the server's listings and then asks for the device ones; without a connection it starts
 * from an empty list and asks only for the device ones. Every listing lives in one list that the
 * adapter is built over once and refreshed after each change. Play, delete, fetch-for-edit and
 * create all end in static handlers or dialogs that act on this fragment through a weak reference.
 */
package com.obdevan.android.library.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdevan.android.library.R;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.model.StudyAid;
import com.obdevan.android.library.model.StudyAidListing;
import com.obdevan.android.library.model.StudyAidVisibility;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.net.task.MakeRequestTask;
import com.obdevan.android.library.utilities.CredentialStore;
import com.obdevan.android.library.utilities.DialogHelper;
import com.obdevan.android.library.utilities.StudyAidCreationListAdapter;
import com.obdevan.android.library.utilities.StudyAidHelper;
import com.obdevan.android.library.utilities.creation.storage.StorageManager;
import com.obdevan.android.library.utilities.creation.upload.SyncManager;
import com.obdevan.android.library.utilities.creation.upload.UploadManager;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;
import com.obdevan.android.library.utilities.play.PlayStudyAidService;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Home list of the user's study aids: the server's listings merged with those saved on the device.
 * Subclasses fetch both; tapping a row opens it in the editor, each row's overflow menu plays or
 * deletes it, and the create button asks for a new study aid's details.
 */
public abstract class BaseCreationHomeFragment extends ListFragment {

    /** The editor declares this action in the app's manifest. */
    public static final String ACTION_EDIT_STUDY_AID = "com.obdevan.android.action.EDIT_STUDY_AID";

    /**
     * All four are assigned by subclasses. This class uses storageManager to save and delete
     * device copies and playStudyAidService to play.
     */
    protected UploadManager uploadManager;
    protected StorageManager storageManager;
    protected SyncManager syncManager;
    protected PlayStudyAidService playStudyAidService;

    /**
     * netHandler is set by initHandlers; diskHandler and updateOnServerHandler are left to
     * subclasses.
     */
    protected Handler netHandler;
    protected Handler diskHandler;
    protected Handler updateOnServerHandler;

    /** Uploads expected in this sync round, and replies so far; -1 when no round is running. */
    public int totalToUpdate = -1;
    public int updateCounter;

    /**
     * Changed in place only and never replaced, because the adapter built in showStudyAids holds
     * this same list.
     */
    protected ArrayList<StudyAidListing> studyAidListings = new ArrayList<>();
    protected BaseAdapter adapter;
    /**
     * Records whether the last showStudyAids found no listings.
     */
    protected boolean isEmptyList = true;
    protected ListView listView;
    protected View emptyMessage;
    protected View loadingWheel;

    /**
     * Item ids are string resource ids, filled in by populateOverflowMenuItems: owned and offline
     * rows get play and delete, and pinned rows get only play.
     */
    protected ArrayList<Integer> overflowMenuItemsForOwned = new ArrayList<>();
    protected ArrayList<Integer> overflowMenuItemsForPinned = new ArrayList<>();
    protected ArrayList<Integer> overflowMenuItemsForOffline = new ArrayList<>();

    protected abstract void getOnlineStudyAids();

    public abstract void getOfflineStudyAids();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_creation_home, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        emptyMessage = rootView.findViewById(R.id.tv_empty_message);
        loadingWheel = rootView.findViewById(R.id.pb_loading);
        rootView.findViewById(R.id.btn_create_study_aid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again each time the screen comes back to the front, for instance
        // after the editor closes.
        getStudyAids();
    }

    /**
     * Must run before anything uses netHandler, which is null until then.
     */
    protected void initHandlers() {
        netHandler = new GetOnlineStudyAidsHandler(this);
    }

    protected void populateOverflowMenuItems() {
        overflowMenuItemsForOwned.add(R.string.action_play);
        overflowMenuItemsForOwned.add(R.string.action_delete);
        overflowMenuItemsForPinned.add(R.string.action_play);
        overflowMenuItemsForOffline.add(R.string.action_play);
        overflowMenuItemsForOffline.add(R.string.action_delete);
    }

    public FragmentActivity getParentActivity() {
        return getActivity();
    }

    public String getCurrentUserName() {
        return CredentialStore.getUserName(getActivity());
    }

    /**
     * Reloads the list: with a connection the server's listings first, then those on the device.
     */
    public void getStudyAids() {
        loadingWheel.setVisibility(View.VISIBLE);
        // The online path leaves clearing to the net handler, which clears when the reply arrives,
        // so the old list stays visible in the meantime.
        if (ApiClient.getInstance().doesDeviceHaveConnection(getActivity())) {
            getOnlineStudyAids();
        } else {
            studyAidListings.clear();
            showStudyAids();
            getOfflineStudyAids();
        }
    }

    /**
     * Does not refresh the view; showStudyAids must follow once the device study aids are added.
     */
    public void addOfflineStudyAidToList(StudyAid studyAid) {
        studyAidListings.add(new StudyAidListing(studyAid));
    }

    /**
     * Shows the listings, or the empty-list message when there are none.
     */
    public void showStudyAids() {
        // The empty message and the list swap visibility, so exactly one of them shows.
        isEmptyList = studyAidListings.isEmpty();
        listView.setVisibility(isEmptyList ? View.GONE : View.VISIBLE);
        emptyMessage.setVisibility(isEmptyList ? View.VISIBLE : View.GONE);
        // Built on the first show only; later calls just notify it, which works because the list
        // object never changes.
        if (adapter == null) {
            adapter = new StudyAidCreationListAdapter(getParentActivity(), R.layout.list_item_resource_creation, studyAidListings,
                    overflowMenuItemsForOwned, overflowMenuItemsForPinned, overflowMenuItemsForOffline, this, getCurrentUserName());
            setListAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        StudyAidListing listing = studyAidListings.get(position);
        // Anyone but the author opens it as a preview; e.g. listing author 7 and signed-in user 12
        // gives preview true.
        boolean preview = listing.getAuthorId() != CredentialStore.getUserId(getActivity());
        // A listing that carries its study aid, as device ones do, opens at once. A server-only
        // listing is fetched by id first and then opened by GetStudyAidHandler.
        if (listing.getStudyAid() != null) {
            openEditor(listing.getStudyAid(), preview);
        } else {
            loadingWheel.setVisibility(View.VISIBLE);
            ApiClient.getInstance().doCallWithNoBody(getActivity(), EnvironmentHelper.getFlashCardDeckUrl(listing.getId()), "GET", true, null,
                    new GetStudyAidHandler(this, preview));
        }
    }

    private Intent editorIntent() {
        // Limiting the implicit action to this app's package keeps another app's handler of the
        // same action from opening.
        return new Intent(ACTION_EDIT_STUDY_AID).setPackage(getActivity().getPackageName());
    }

    private void openEditor(StudyAid studyAid, boolean preview) {
        startActivity(editorIntent()
                .putExtra("DECK", studyAid)
                .putExtra("PREVIEW", preview));
    }

    /**
     * Called by the list's adapter with the overflow menu item chosen for a row.
     */
    public void onOverflowMenuItemSelected(StudyAidListing listing, int itemId) {
        // Compared with the same string resource ids the overflow lists were filled with.
        if (itemId == R.string.action_play) {
            playStudyAid(listing);
        } else if (itemId == R.string.action_delete) {
            confirmDelete(listing);
        }
    }

    /**
     * A study aid saved on the device is saved and updated on the server before it is played.
     */
    @SuppressWarnings("unchecked")
    private void playStudyAid(StudyAidListing listing) {
        // Checked first because both branches below reach the server.
        if (!ApiClient.getInstance().doesDeviceHaveConnection(getActivity())) {
            DialogHelper.showConnectionErrorDialog(getActivity());
        } else if (listing.getStudyAid() == null) {
            playStudyAidService.playStudyAid(getActivity(), listing.getId());
        } else {
            StudyAid studyAid = listing.getStudyAid();
            storageManager.save(getActivity(), studyAid, studyAid.getClass(), null, new PlayAfterUpdateHandler(this, studyAid.getId()));
        }
    }

    private void confirmDelete(final StudyAidListing listing) {
        DialogHelper.showDialogWithOptions(getActivity(), getString(R.string.delete_study_aid_title),
                getString(R.string.delete_study_aid_message), getString(R.string.yes), getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Id 0 marks a study aid the server never received, so only the device
                        // copy and the row are removed, and no connection is needed.
                        if (listing.getId() == 0) {
                            onStudyAidDeleted(listing);
                        } else if (ApiClient.getInstance().doesDeviceHaveConnection(getActivity())) {
                            // The server deletes first; the device copy and the row go only when
                            // DeleteStudyAidHandler sees success.
                            StudyAidHelper.deleteStudyAid(getActivity(), listing.getId(), new DeleteStudyAidHandler(BaseCreationHomeFragment.this, listing));
                        } else {
                            DialogHelper.showConnectionErrorDialog(getActivity());
                        }
                    }
                }, null);
    }

    private void onStudyAidDeleted(StudyAidListing listing) {
        storageManager.delete(getActivity(), listing.getTitle());
        // Removes by the listing object itself, so it must be the instance held in the list.
        studyAidListings.remove(listing);
        showStudyAids();
    }

    /**
     * Asks for the new study aid's title, description, tags, visibility and whether others may
     * copy it, then opens the editor, which creates it.
     */
    private void showCreateDialog() {
        final View form = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_create_study_aid, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_study_aid_title)
                .setView(form)
                .setPositiveButton(R.string.create, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set after show() because getButton returns null before then. Replacing the listener this
        // way keeps the dialog open when validation fails, which a listener given to the builder
        // would not.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText title = (EditText) form.findViewById(R.id.et_title);
                // An empty title marks the field with an error and returns, leaving the dialog up.
                if (TextUtils.isEmpty(title.getText())) {
                    title.setError(getString(R.string.validation_enter_title_message));
                    return;
                }
                // The spinner position indexes StudyAidVisibility.values(), so its entries must be
                // in the enum's declaration order; position 0 picks the first constant.
                int visibility = ((Spinner) form.findViewById(R.id.sp_visibility)).getSelectedItemPosition();
                dialog.dismiss();
                // No study aid or id goes to the editor here, only the typed details, with the
                // visibility passed by constant name.
                startActivity(editorIntent()
                        .putExtra("TITLE", title.getText().toString())
                        .putExtra("DESCRIPTION", ((TextView) form.findViewById(R.id.et_description)).getText().toString())
                        .putExtra("TAGS", ((TextView) form.findViewById(R.id.et_tags)).getText().toString())
                        .putExtra("STUDY_AID_VISIBILITY", StudyAidVisibility.values()[visibility].name())
                        .putExtra("STUDY_AID_COPYABLE", ((CheckBox) form.findViewById(R.id.cb_copyable)).isChecked()));
            }
        });
    }

    /**
     * Replies "error", or a reply that can't be read, leave the list without server listings.
     */
    private static class GetOnlineStudyAidsHandler extends Handler {

        /**
         * Weak so that a reply arriving after the screen is gone does not keep the fragment alive.
         */
        private final WeakReference<BaseCreationHomeFragment> fragment;

        GetOnlineStudyAidsHandler(BaseCreationHomeFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            BaseCreationHomeFragment fragment = this.fragment.get();
            // The user may have left the screen before the listing arrived.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            Bundle data = message.getData();
            // Cleared before parsing, even on error, so stale server rows are dropped and the
            // device ones are added afresh afterwards.
            fragment.studyAidListings.clear();
            if (data.containsKey("response")) {
                try {
                    // The reply's "study_aids" array is serialized again and handed to Gson, which
                    // maps each element to a StudyAidListing.
                    String listings = new JSONObject(data.getString("response")).getJSONArray("study_aids").toString();
                    ArrayList<StudyAidListing> parsed = new Gson().fromJson(listings, new TypeToken<ArrayList<StudyAidListing>>() {
                    }.getType());
                    fragment.studyAidListings.addAll(parsed);
                } catch (JSONException e) {
                    Log.e("BaseCreationHomeFragment.netHandler", e.toString());
                }
            } else {
                DialogHelper.showConnectionErrorDialog(fragment.getActivity(), data.getString("error"));
            }
            // Showing before the device fetch puts the server rows up first; device rows are
            // appended behind them.
            fragment.showStudyAids();
            fragment.getOfflineStudyAids();
        }
    }

    /**
     * Opens the study aid fetched from the server.
     */
    private static class GetStudyAidHandler extends Handler {

        private final WeakReference<BaseCreationHomeFragment> fragment;
        /**
         * Decided at tap time and carried to the editor unchanged.
         */
        private final boolean preview;

        GetStudyAidHandler(BaseCreationHomeFragment fragment, boolean preview) {
            this.fragment = new WeakReference<>(fragment);
            this.preview = preview;
        }

        @Override
        public void handleMessage(Message message) {
            BaseCreationHomeFragment fragment = this.fragment.get();
            // Hides the wheel that onListItemClick showed, whatever the outcome.
            fragment.loadingWheel.setVisibility(View.GONE);
            Bundle data = message.getData();
            try {
                // A missing "response" reads as "{}", whose success is false. If the data holds
                // only "error" = "timeout", the dialog shows "timeout"; with neither, it shows an
                // empty message.
                JSONObject json = new JSONObject(data.getString("response", "{}"));
                if (json.optBoolean("success")) {
                    // Server listings are always opened as a FlashCardDeck, whatever the subclass.
                    fragment.openEditor(new Gson().fromJson(json.getJSONObject("flash_card_deck").toString(), FlashCardDeck.class), preview);
                    return;
                }
                DialogHelper.showConnectionErrorDialog(fragment.getActivity(), data.getString("error", json.optString("message")));
            } catch (JSONException e) {
                // Reached when the reply is not JSON, or when a successful reply lacks
                // "flash_card_deck".
                DialogHelper.showConnectionErrorDialog(fragment.getActivity(), e.toString());
            }
        }
    }

    /**
     * Plays the study aid once the server has taken its update.
     */
    private static class PlayAfterUpdateHandler extends Handler {

        private final WeakReference<BaseCreationHomeFragment> fragment;
        private final int studyAidId;

        PlayAfterUpdateHandler(BaseCreationHomeFragment fragment, int studyAidId) {
            this.fragment = new WeakReference<>(fragment);
            // The id of the listing's study aid, used both to clear its upload entry and to play
            // it.
            this.studyAidId = studyAidId;
        }

        @Override
        public void handleMessage(Message message) {
            BaseCreationHomeFragment fragment = this.fragment.get();
            // The upload entry is cleared in both outcomes, before the result is checked.
            UploadManager.removeUpload(studyAidId);
            if (MakeRequestTask.isSuccessful(message.getData())) {
                fragment.playStudyAidService.playStudyAid(fragment.getActivity(), studyAidId);
            } else {
                DialogHelper.showDialog(fragment.getActivity(), R.string.play_study_aid_could_not_save_to_server_dialog_title,
                        R.string.play_study_aid_could_not_save_to_server_dialog_message);
            }
        }
    }

    /**
     * Once the server has deleted the study aid, it is deleted from the device and the list.
     */
    private static class DeleteStudyAidHandler extends Handler {

        private final WeakReference<BaseCreationHomeFragment> fragment;
        /**
         * Keeps the exact listing object so onStudyAidDeleted can remove it from the list.
         */
        private final StudyAidListing listing;

        DeleteStudyAidHandler(BaseCreationHomeFragment fragment, StudyAidListing listing) {
            this.fragment = new WeakReference<>(fragment);
            this.listing = listing;
        }

        @Override
        public void handleMessage(Message message) {
            BaseCreationHomeFragment fragment = this.fragment.get();
            Bundle data = message.getData();
            if (MakeRequestTask.isSuccessful(data)) {
                fragment.onStudyAidDeleted(listing);
            } else {
                // Shows the reply's "error" text, or the generic delete-failed message when there
                // is none.
                DialogHelper.showConnectionErrorDialog(fragment.getActivity(),
                        data.getString("error", fragment.getString(R.string.delete_failed_message)));
            }
        }
    }
}
