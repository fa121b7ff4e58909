/*
 * Gives the path of an "http" folder inside the app's cache directory; nothing here creates the
 * folder.
 */
package com.obdevan.android.library.utilities.file;

import android.content.Context;

import java.io.File;

public class FileHelper {

    public static File getHttpCacheDirectory(Context context) {
        return new File(context.getCacheDir(), "http");
    }
}
