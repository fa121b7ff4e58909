package com.obdevan.android.library.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obdevan.android.library.utilities.cache.ImageCacher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an image, given as a content uri or a file path, off the main thread: from the image
 * caches when they hold it, else decoded from its source and then cached.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageCacher imageCacher;
    private final Context context;
    private final int imageViewId;
    private String imageUri;

    public BitmapWorkerTask(ImageCacher imageCacher, Context context, int imageViewId) {
        this.imageCacher = imageCacher;
        // Holds the application context, so a slow load does not keep the activity alive.
        this.context = context.getApplicationContext();
        this.imageViewId = imageViewId;
    }

    protected int getImageViewId() {
        return imageViewId;
    }

    @Override
    protected Bitmap doInBackground(String... uris) {
        // Only the first argument is used. It is kept for onPostExecute, which AsyncTask runs
        // after this method on the main thread.
        imageUri = uris[0];
        // The cache lookup may read from disk, which is one reason it runs here in the background.
        Bitmap bitmap = imageCacher.getBitmapFromCache(imageUri);
        if (bitmap != null) {
            return bitmap;
        }
        Uri uri = Uri.parse(imageUri);
        // A plain path such as "/sdcard/a.png" has no scheme, so it becomes a file uri the content
        // resolver can open.
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(imageUri));
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data that is not an image; nothing is cached then.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("BitmapWorkerTask", String.format("Image %s could not be read: %s", imageUri, e));
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Cache hits also pass through here and are stored in the cache again.
        beforeImageCached(bitmap, imageUri, getImageViewId());
    }

    /**
     * Hands a decoded image to the image cacher, then caches it.
     */
    protected void beforeImageCached(Bitmap bitmap, String imageUri, int imageViewId) {
        if (bitmap != null) {
            // The cacher sees the image before it is stored.
            imageCacher.beforeImageCached(bitmap, imageUri, imageViewId);
            imageCacher.addBitmapToCache(imageUri, bitmap);
        }
    }
}
