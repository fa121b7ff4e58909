/*
 * Reads the app's version name from the package manager; if the lookup of its own package fails,
 * the error is rethrown unchecked as ObdeVanException carrying the package name.
 */
package com.obdevan.android.library.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obdevan.android.library.common.ObdeVanException;

public class VersionHelper {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new ObdeVanException("VersionHelper.getVersionName:" + context.getPackageName(), e);
        }
    }
}
