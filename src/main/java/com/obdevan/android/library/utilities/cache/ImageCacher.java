package com.obdevan.android.library.utilities.cache;

import android.graphics.Bitmap;

/**
 * Keeps decoded images by key, and is told of each image before it is cached.
 */
public interface ImageCacher {

    /**
     * This returns null when nothing is cached under the key, as BaseUploadImageTask relies on.
     */
    Bitmap getBitmapFromCache(String key);

    void addBitmapToCache(String key, Bitmap bitmap);

    void beforeImageCached(Bitmap image, String imagePath, int imageViewId);
}
