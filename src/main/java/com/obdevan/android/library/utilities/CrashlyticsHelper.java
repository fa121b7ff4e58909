package com.obdevan.android.library.utilities;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsHelper {

    /**
     * Reports an exception that the app recovered from.
     */
    public static void logNonFatalException(Context context, Exception exception) {
        // The exception is recorded as non-fatal, so reporting it does not end the app.
        Crashlytics.logException(exception);
    }
}
