package com.obdevan.android.library.utilities.locale;

import java.util.Locale;

public class LocaleHelper {

    /**
     * The device's language, such as "en", which the server answers in.
     */
    public static String getCurrentLocale() {
        // Only the language code; the country, as in "en-GB", is dropped.
        return Locale.getDefault().getLanguage();
    }
}
