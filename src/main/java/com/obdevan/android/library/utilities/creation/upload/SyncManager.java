package com.obdevan.android.library.utilities.creation.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obdevan.android.library.fragments.BaseCreationHomeFragment;
import com.obdevan.android.library.model.StudyAid;
import com.obdevan.android.library.model.StudyAidListing;
import com.obdevan.android.library.utilities.creation.storage.StorageManager;

import java.util.ArrayList;

/**
 * Merges the study aids saved on the device into the home list and uploads those whose changes the
 * server lacks.
 */
public class SyncManager<T extends StudyAid> {

    private final BaseCreationHomeFragment fragment;
    private final UploadManager uploadManager;

    public SyncManager(BaseCreationHomeFragment fragment, StorageManager storageManager, UploadManager uploadManager) {
        this.fragment = fragment;
        this.uploadManager = uploadManager;
    }

    /**
     * A study aid the server does not list is shown as saved on the device. One it lists is
     * uploaded when saved here after its last change there. The fragment counts the replies,
     * which then reach the handler.
     */
    @SuppressWarnings("unchecked")
    public void doSync(Context context, ArrayList<T> offlineStudyAids, ArrayList<StudyAidListing> listings, final Handler handler) {
        ArrayList<T> toUpload = new ArrayList<>();
        for (T studyAid : offlineStudyAids) {
            // Ids of 0 never match a listing, so a study aid not yet created on the server always
            // counts as device-only.
            StudyAidListing listing = findListing(listings, studyAid.getId());
            if (listing == null) {
                fragment.addOfflineStudyAidToList(studyAid);
            } else if (needsUpload(studyAid, listing)) {
                toUpload.add(studyAid);
            }
        }
        // The total is set before any upload starts, so the fragment can compare the counter with
        // it as replies arrive.
        fragment.totalToUpdate = toUpload.size();
        fragment.updateCounter = 0;
        Handler countingHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // The counter goes up before the message is passed on, so the handler already sees
                // the new count.
                fragment.updateCounter++;
                handler.dispatchMessage(message);
            }
        };
        for (T studyAid : toUpload) {
            uploadManager.update(context, studyAid, countingHandler);
        }
        // The list is shown at once, and upload replies arrive later through the counting handler.
        fragment.showStudyAids();
    }

    public static boolean needsUpload(StudyAid studyAid, StudyAidListing listing) {
        // Equal times count as up to date.
        return studyAid.getUpdatedAt() > listing.getUpdatedAt() && !UploadManager.isUploading(studyAid.getId());
    }

    private static StudyAidListing findListing(ArrayList<StudyAidListing> listings, int id) {
        for (StudyAidListing listing : listings) {
            // An id of 0 matches nothing, not even a listing whose id is 0.
            if (id > 0 && listing.getId() == id) {
                return listing;
            }
        }
        return null;
    }
}
