package com.obdevan.android.library.utilities.creation.storage;

import android.content.Context;
import android.os.Handler;

import com.obdevan.android.library.async.FileIOTask;
import com.obdevan.android.library.model.StudyAid;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.creation.upload.UploadManager;

/**
 * Saves study aids on the device and, with a connection, updates them on the server.
 */
public abstract class StorageManager<T extends StudyAid, U extends UploadManager> {

    protected final U uploadManager;

    public StorageManager(U uploadManager) {
        this.uploadManager = uploadManager;
    }

    /**
     * Marks when this copy was saved, which tells later whether the server lacks its changes.
     */
    protected void beforeSave(T studyAid) {
        // This is the device clock in milliseconds. SyncManager compares it with the server
        // listing's updatedAt.
        studyAid.setUpdatedAt(System.currentTimeMillis());
    }

    /**
     * A study aid not yet created on the server (id 0) is only saved on the device.
     */
    @SuppressWarnings("unchecked")
    public void save(Context context, T studyAid, Class<T> clazz, Handler saveToDiskHandler, Handler updateOnServerHandler) {
        beforeSave(studyAid);
        // The disk save runs in the background, so the update below may begin before it finishes.
        new FileIOTask<>(context, studyAid, studyAid.getTitle(), clazz, saveToDiskHandler).execute(FileIOTask.SAVE);
        // Only ids above 0 exist on the server. Without a connection, the change waits until
        // SyncManager finds it newer than the listing.
        if (studyAid.getId() > 0 && ApiClient.getInstance().doesDeviceHaveConnection(context)) {
            uploadManager.update(context, studyAid, updateOnServerHandler);
        }
    }

    public void delete(Context context, String title) {
        // The file is found by its title alone, so no study aid object is needed.
        new FileIOTask<>(context, null, title, StudyAid.class, null).execute(FileIOTask.DELETE);
    }
}
