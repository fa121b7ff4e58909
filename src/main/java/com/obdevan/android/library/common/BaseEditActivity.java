/*
 * Base class for the study aid editors. It supplies the two-level image cache that the document's
 * BitmapWorkerTask reads and fills: memory first, then a disk cache opened on a pool thread. It
 * also provides toasts for upload outcomes, the shared menu, the delete and discard confirmations,
 * and handlers that turn background results into messages or into closing the editor. Subclasses
 * supply the study aid, the storage and upload managers and the way to finish without saving.
 * initImageCache must run before either cache method is used, because both read the memory cache
 * it assigns.
 */
package com.obdevan.android.library.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.applidium.shutterbug.cache.LruCache;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obdevan.android.library.R;
import com.obdevan.android.library.media.MediaPickerActivity;
import com.obdevan.android.library.model.StudyAid;
import com.obdevan.android.library.model.response.CreateResponse;
import com.obdevan.android.library.net.task.MakeRequestTask;
import com.obdevan.android.library.utilities.DialogHelper;
import com.obdevan.android.library.utilities.StudyAidHelper;
import com.obdevan.android.library.utilities.cache.ImageCacher;
import com.obdevan.android.library.utilities.cache.disk.image.DiskLruImageCache;
import com.obdevan.android.library.utilities.creation.storage.StorageManager;
import com.obdevan.android.library.utilities.creation.upload.UploadManager;
import com.obdevan.android.library.utilities.play.PlayStudyAidService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * What every study aid editor shares: the handlers of its saves and uploads, the image caches,
 * the upload broadcasts, the options menu and the dialogs.
 */
public abstract class BaseEditActivity extends AppCompatActivity implements ImageCacher {

    /**
     * Request code under which the media picker's result returns to this activity.
     */
    protected static final int MEDIA_REQUEST = 1111;
    /**
     * Ten mebibytes, or 10,485,760 bytes, for the on-disk image cache.
     */
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

    protected boolean saveOnStop;
    protected Context context;
    /**
     * Stays true until the disk cache exists; cache readers wait on diskCacheLock while it is
     * true.
     */
    protected boolean mDiskCacheStarting = true;
    protected int imageViewId;
    protected PlayStudyAidService playStudyAidService;

    protected Handler saveToDiskHandler;
    protected Handler updateOnServerHandler;
    protected Handler createOnServerHandler;
    protected Handler playStudyAidSaveToDiskHandler;
    protected Handler playStudyAidUpdateOnServerHandler;
    protected DeleteStudyAidHandler deleteStudyAidHandler;

    /**
     * True from the launch of the media picker until this activity next resumes, that is, while
     * the picker is in front.
     */
    private boolean retrievingImage;
    private ProgressDialog progressDialog;
    private LruCache<String, Bitmap> memoryCache;
    private DiskLruImageCache diskCache;
    /**
     * Guards diskCache and mDiskCacheStarting across the opening thread, readers and writers, and
     * is the monitor that readers wait on.
     */
    private final Object diskCacheLock = new Object();

    /**
     * Both receivers are returned by getters so a subclass can register them; each toasts the
     * study aid's "title" extra.
     */
    private final BroadcastReceiver studyAidUploadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showUploadMessage(R.string.study_aid_uploaded_message, intent.getStringExtra("title"));
        }
    };

    private final BroadcastReceiver studyAidUploadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showUploadMessage(R.string.study_aid_upload_failed_message, intent.getStringExtra("title"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playStudyAidService = new PlayStudyAidService();
        // Built with no title, so a failed save logs as "null: <error>" but still shows the toast.
        playStudyAidSaveToDiskHandler = new SaveStudyAidToDiskHandler(this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the media picker resumes this activity, which ends the retrieving state
        // set in launchImageIntent.
        retrievingImage = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    protected abstract void initStudyAid(Bundle savedInstanceState);

    protected abstract void finishWithoutSave();

    protected abstract StorageManager getStorageManager();

    protected abstract UploadManager getUploadManager();

    protected abstract void onPlayOptionSelected(StudyAid studyAid, Class clazz);

    public abstract void loadBitmap(String imagePath, int id);

    public BaseApplication getMyApplication() {
        return (BaseApplication) getApplication();
    }

    public boolean isRetrievingImage() {
        return retrievingImage;
    }

    public void trackScreen(String screenName) {
        Tracker tracker = getMyApplication().getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public BroadcastReceiver getStudyAidUploadedReceiver() {
        return studyAidUploadedReceiver;
    }

    public BroadcastReceiver getStudyAidUploadFailedReceiver() {
        return studyAidUploadFailedReceiver;
    }

    private void showUploadMessage(int messageId, String title) {
        Toast.makeText(getApplicationContext(), getString(messageId, title), Toast.LENGTH_SHORT).show();
    }

    public void onStudyAidUploaded(int studyAidId, String title) {
        showUploadMessage(R.string.study_aid_uploaded_message, title);
    }

    public void onStudyAidUploadFailed(StudyAid studyAid) {
        showUploadMessage(R.string.study_aid_upload_failed_message, studyAid.getTitle());
    }

    /**
     * The server refused to create the study aid; its message is shown and the editor closes.
     */
    public void handleQuotaReachedError(CreateResponse response) {
        // Not cancelable, so the back key can't dismiss it; the only way out is OK, which always
        // closes the editor without saving.
        new AlertDialog.Builder(this)
                .setTitle(R.string.create_failed_title)
                .setMessage(response.getMessage())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithoutSave();
                    }
                })
                .show();
    }

    public void playStudyAid(int studyAidId) {
        // Dismisses any progress dialog left over from preparing to play before the service takes
        // over.
        hideLoadingProgressDialog();
        playStudyAidService.playStudyAid(this, studyAidId);
    }

    /**
     * Starts the media picker; the uploaded media comes back in the "media" extra of MEDIA_REQUEST.
     */
    protected void launchImageIntent(int studyAidId, String mimeType, String mediaType) {
        // Stays true until onResume runs on the return from the picker.
        retrievingImage = true;
        startActivityForResult(new Intent(this, MediaPickerActivity.class)
                .putExtra(MediaPickerActivity.MIME_TYPE_KEY, mimeType), MEDIA_REQUEST);
    }

    protected void onDeleteStudyAidOptionSelected(final int studyAidId) {
        DialogHelper.showDialogWithOptions(this, getString(R.string.delete_study_aid_title),
                getString(R.string.delete_study_aid_message), getString(R.string.yes), getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared whether the study aid lives on the server or only on the device.
                        saveOnStop = false;
                        // A positive id means the server holds the study aid, so it is deleted
                        // there and deleteStudyAidHandler finishes the job on success. Otherwise
                        // only the device copy exists, and onDeleted removes it and closes at
                        // once. Subclasses must assign deleteStudyAidHandler before this choice is
                        // made.
                        if (studyAidId > 0) {
                            StudyAidHelper.deleteStudyAid(BaseEditActivity.this, studyAidId, deleteStudyAidHandler);
                        } else {
                            deleteStudyAidHandler.onDeleted();
                        }
                    }
                }, null);
    }

    protected void onDiscardChangesOptionSelected() {
        DialogHelper.showDialogWithOptions(this, getString(R.string.discard_changes_title),
                getString(R.string.discard_changes_message), getString(R.string.yes), getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithoutSave();
                    }
                }, null);
    }

    protected void showProgressDialog(int messageId, boolean cancelable) {
        // Indeterminate; the cancelable argument decides whether back dismisses it.
        progressDialog = ProgressDialog.show(this, null, getString(messageId), true, cancelable);
    }

    protected void hideLoadingProgressDialog() {
        // Resetting to null makes a second hide, or a hide with no dialog shown, do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //region Image caches

    /**
     * Takes the image caches from the app's RetainFragment, which keeps them across rotation,
     * making them the first time. The app's fragment is reached by name, since this library does
     * not depend on the app.
     */
    @SuppressWarnings("unchecked")
    protected void initImageCache() {
        try {
            // For a package named com.example.app this loads
            // com.example.app.fragments.RetainFragment. The app must give that class public fields
            // mRetainedMemoryCache and mRetainedDiskCache and a static
            // findOrCreateRetainFragment(FragmentManager).
            Class<?> retainClass = Class.forName(getPackageName() + ".fragments.RetainFragment");
            final Object retainFragment = retainClass.getMethod("findOrCreateRetainFragment", FragmentManager.class)
                    .invoke(null, getSupportFragmentManager());
            Field memoryField = retainClass.getField("mRetainedMemoryCache");
            final Field diskField = retainClass.getField("mRetainedDiskCache");
            memoryCache = (LruCache<String, Bitmap>) memoryField.get(retainFragment);
            if (memoryCache == null) {
                // The limit is one eighth of the heap ceiling, measured in bytes because sizeOf
                // counts each bitmap's bytes; a 256 MB ceiling gives 32 MB.
                memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        return bitmap.getByteCount();
                    }
                };
                // Stored back into the retained fragment so a recreated activity finds it and
                // skips building a new one.
                memoryField.set(retainFragment, memoryCache);
            }
            diskCache = (DiskLruImageCache) diskField.get(retainFragment);
            // A disk cache kept from an earlier instance is ready, so readers need not wait;
            // otherwise it is opened off the main thread.
            mDiskCacheStarting = diskCache == null;
            if (mDiskCacheStarting) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (diskCacheLock) {
                            diskCache = new DiskLruImageCache(getApplicationContext(), "study_aid_images",
                                    DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 100);
                            try {
                                diskField.set(retainFragment, diskCache);
                            } catch (IllegalAccessException e) {
                                // Wrapped as unchecked because the Runnable cannot throw the
                                // checked exception.
                                throw new ObdeVanException("BaseEditActivity.initImageCache", e);
                            }
                            // Cleared and announced under the lock, after diskCache is assigned,
                            // so woken readers see the open cache.
                            mDiskCacheStarting = false;
                            diskCacheLock.notifyAll();
                        }
                    }
                });
            }
        } catch (ReflectiveOperationException e) {
            throw new ObdeVanException("BaseEditActivity.initImageCache", e);
        }
    }

    /**
     * Looks in memory, then on disk once the disk cache has opened.
     */
    @Override
    public Bitmap getBitmapFromCache(String key) {
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap == null) {
            synchronized (diskCacheLock) {
                // Waits in a loop so a wake-up that comes before the disk cache opens just waits
                // again. The document's BitmapWorkerTask calls this from its background thread.
                while (mDiskCacheStarting) {
                    try {
                        diskCacheLock.wait();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and treats the lookup as a miss.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                bitmap = diskCache.getBitmap(key);
            }
            if (bitmap != null) {
                // A disk hit is copied into memory so the next lookup skips the disk.
                memoryCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    @Override
    public void addBitmapToCache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
        synchronized (diskCacheLock) {
            // Before the disk cache has opened, the bitmap goes only to memory; this method does
            // not wait for the disk cache.
            if (diskCache != null) {
                diskCache.put(key, bitmap);
            }
        }
    }
    //endregion

    /**
     * Tells the user when a study aid could not be saved on the device.
     */
    protected static class SaveStudyAidToDiskHandler extends Handler {

        /**
         * Weak so that a pending message does not keep a finished activity alive.
         */
        private final WeakReference<BaseEditActivity> activity;
        private final String title;

        public SaveStudyAidToDiskHandler(BaseEditActivity activity, String title) {
            this.activity = new WeakReference<>(activity);
            this.title = title;
        }

        @Override
        public void handleMessage(Message message) {
            // Only the "error" key, which FileIOTask sets on an IOException, produces output; a
            // successful save is silent.
            if (message.getData().containsKey("error")) {
                Log.e("BaseEditActivity.SaveStudyAidToDiskHandler", title + ": " + message.getData().getString("error"));
                Toast.makeText(activity.get().getApplicationContext(), R.string.save_to_device_failed_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the server's reply to deleting the study aid: once deleted there, it is deleted
     * from the device and the editor closes.
     */
    protected static class DeleteStudyAidHandler extends Handler {

        private final WeakReference<BaseEditActivity> activity;
        private final String title;

        public DeleteStudyAidHandler(BaseEditActivity activity, String title) {
            this.activity = new WeakReference<>(activity);
            this.title = title;
        }

        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            if (MakeRequestTask.isSuccessful(data)) {
                onDeleted();
            } else {
                // Shows the reply's "error" text, or the generic delete-failed message when there
                // is none.
                DialogHelper.showConnectionErrorDialog(activity.get(),
                        data.getString("error", activity.get().getString(R.string.delete_failed_message)));
            }
        }

        /**
         * Also called directly from the delete confirmation when the study aid has no server id.
         * The device copy is found by the title given at construction.
         */
        void onDeleted() {
            activity.get().getStorageManager().delete(activity.get(), title);
            activity.get().finishWithoutSave();
        }
    }
}
