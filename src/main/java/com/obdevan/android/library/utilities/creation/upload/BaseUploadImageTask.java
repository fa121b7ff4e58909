package com.obdevan.android.library.utilities.creation.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import com.obdevan.android.library.async.AsyncFlowController;
import com.obdevan.android.library.model.request.BaseRequest;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.cache.ImageCacher;

import java.io.ByteArrayOutputStream;

/**
 * Uploads one image of a study aid, run by an AsyncFlowController that it reports back to.
 */
public abstract class BaseUploadImageTask extends AsyncTask<AsyncFlowController, Void, Void> {

    private final Context context;
    private final ImageCacher imageCacher;
    /**
     * This is null until setFlowController runs, because the constructor does not set it.
     */
    private AsyncFlowController flowController;

    public BaseUploadImageTask(Context context, ImageCacher imageCacher) {
        this.context = context;
        this.imageCacher = imageCacher;
    }

    /**
     * What the task works on, for the controller's report.
     */
    public abstract Object getInfo();

    protected abstract String getUploadImageUrl(int studyAidId);

    protected abstract Handler getUploadImageHandler();

    protected Context getContext() {
        return context;
    }

    protected AsyncFlowController getFlowController() {
        return flowController;
    }

    protected void setFlowController(AsyncFlowController flowController) {
        this.flowController = flowController;
    }

    /**
     * The image as JPEG in Base64, taken from the image caches or read from its file; null when
     * neither has it.
     */
    protected String base64EncodeImage(String imagePath) {
        // The image caches are tried first, so an image already decoded is not read from disk
        // again.
        Bitmap bitmap = imageCacher.getBitmapFromCache(imagePath);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is always sent as JPEG at quality 90, whatever its source format. JPEG keeps
        // no transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // NO_WRAP leaves out the line breaks that Base64 would otherwise add every 76 characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    protected void makeRequest(BaseRequest request, int studyAidId) {
        // The call is authenticated, and the reply goes to the subclass's upload image handler.
        ApiClient.getInstance().doCallWithJsonBody(context, getUploadImageUrl(studyAidId), "POST", true,
                request.getRequestBody(), null, getUploadImageHandler());
    }
}
