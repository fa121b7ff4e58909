/*
 * Sends study aids to the server through ApiClient and tracks which ones are in flight in a
 * static, synchronized id set shared by all subclasses. update adds the id to that set before the
 * PUT and broadcasts the outcome of the reply locally. removeUpload takes the id out again, and
 * the default uploadImages callback calls it once every image task has finished. Subclasses supply
 * the URLs, the request bodies and the image tasks.
 */
package com.obdevan.android.library.utilities.creation.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.obdevan.android.library.async.AsyncFlowControlResult;
import com.obdevan.android.library.async.AsyncFlowController;
import com.obdevan.android.library.async.IAsyncFlowControllerCallback;
import com.obdevan.android.library.model.StudyAid;
import com.obdevan.android.library.model.request.BaseRequest;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.net.task.MakeRequestTask;
import com.obdevan.android.library.utilities.cache.ImageCacher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates study aids on the server and uploads their changes and images. Each upload's outcome is
 * broadcast locally as STUDY_AID_UPLOAD_SUCCESSFUL_BROADCAST or STUDY_AID_UPLOAD_FAILED_BROADCAST,
 * with the study aid's "id" and "title".
 */
public abstract class UploadManager<T extends StudyAid, R extends BaseRequest, K extends BaseUploadImageTask> {

    public static final String UPLOAD_SUCCESSFUL_BROADCAST = "STUDY_AID_UPLOAD_SUCCESSFUL_BROADCAST";
    public static final String UPLOAD_FAILED_BROADCAST = "STUDY_AID_UPLOAD_FAILED_BROADCAST";

    /** Ids of the study aids whose upload has not yet been answered. */
    private static final Set<Integer> uploads = Collections.synchronizedSet(new HashSet<Integer>());

    protected abstract String getUploadUrl(int studyAidId);

    protected abstract R getUploadRequest(T studyAid);

    protected abstract ArrayList<K> getUploadImageTasks(Context context, ImageCacher imageCacher, T studyAid);

    public void create(Context context, T studyAid, Handler handler) {
        // Creation uses id 0 in the URL and sends the whole study aid as serialized by Gson, not
        // the subclass's request object.
        ApiClient.getInstance().doCallWithJsonBody(context, getUploadUrl(0), "POST", true,
                new Gson().toJsonTree(studyAid).getAsJsonObject(), null, handler);
    }

    public void update(final Context context, final T studyAid, final Handler handler) {
        // The id is added before the call, so SyncManager.needsUpload skips this study aid while
        // the PUT is pending; update itself never removes it, so it stays marked until
        // removeUpload runs.
        uploads.add(studyAid.getId());
        ApiClient.getInstance().doCallWithJsonBody(context, getUploadUrl(studyAid.getId()), "PUT", true,
                getUploadRequest(studyAid).getRequestBody(), null, new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        // The broadcast goes out before the caller's handler sees the same
                        // message, so receivers learn the outcome first.
                        broadcastResult(context, studyAid, MakeRequestTask.isSuccessful(message.getData()));
                        handler.dispatchMessage(message);
                    }
                });
    }

    public void uploadImages(final Context context, ImageCacher imageCacher, final T studyAid) {
        uploadImages(context, imageCacher, studyAid, new IAsyncFlowControllerCallback() {
            @Override
            public void onAllTasksCompleted(AsyncFlowControlResult result, Map tasks) {
                removeUpload(studyAid.getId());
                // Only ALL_SUCCESSFUL counts as success; any other result broadcasts the failure
                // action.
                broadcastResult(context, studyAid, result == AsyncFlowControlResult.ALL_SUCCESSFUL);
            }
        });
    }

    public void uploadImages(Context context, ImageCacher imageCacher, T studyAid, IAsyncFlowControllerCallback callback) {
        // The subclass's tasks all run under one controller, whose callback fires after every task
        // has finished.
        new AsyncFlowController(callback).start(getUploadImageTasks(context, imageCacher, studyAid));
    }

    public static void removeUpload(int studyAidId) {
        // The int is boxed and removed by value; an id that is not in the set is ignored.
        uploads.remove(studyAidId);
    }

    public static boolean isUploading(int studyAidId) {
        return uploads.contains(studyAidId);
    }

    private static void broadcastResult(Context context, StudyAid studyAid, boolean success) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(success ? UPLOAD_SUCCESSFUL_BROADCAST : UPLOAD_FAILED_BROADCAST)
                        .putExtra("id", studyAid.getId())
                        .putExtra("title", studyAid.getTitle()));
    }
}
