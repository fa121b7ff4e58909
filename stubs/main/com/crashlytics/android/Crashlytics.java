// Stand-in for Crashlytics, a crash reporting service that can't be had here: reports are
// written to the log instead of being sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "Non-fatal exception", throwable);
    }
}
