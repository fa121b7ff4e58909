package com.obdevan.android.library.utilities.environment;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdevan.android.library.R;

/**
 * The chosen environment and the server addresses built from the api_base_url setting.
 */
public class EnvironmentHelper {

    private static final String PREFERENCES = "environment";

    /**
     * Production until configureEnvironment runs.
     */
    public static Environment ENVIRONMENT = Environment.PRODUCTION;

    private static String baseUrl;
    /**
     * Set by configureEnvironment, which must run before the credential getters read from it.
     */
    private static SharedPreferences preferences;

    /**
     * Switches to the named environment, or keeps the one chosen before (production at first),
     * and reads the server's address.
     */
    public static void configureEnvironment(Context context, String environment) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (environment != null) {
            // apply() updates the in-memory preferences at once, so the read on the next line
            // already sees the new name.
            preferences.edit().putString("environment", environment).apply();
        }
        // valueOf throws IllegalArgumentException for a stored name that matches no constant, for
        // example one in lower case.
        ENVIRONMENT = Environment.valueOf(getEnvironmentPreferences(context));
        // The same resource whatever environment is chosen; until this runs, every URL getter
        // below starts with "null".
        baseUrl = context.getString(R.string.api_base_url);
    }

    public static String getEnvironmentPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("environment", Environment.PRODUCTION.name());
    }

    /**
     * Basic authentication in front of a test server, as set for that environment on the device.
     */
    private static String getBasicAuthentication(Environment environment, String key) {
        // Keys look like "DEMO_username"; the result is null when nothing is set on the device.
        return preferences.getString(environment.name() + "_" + key, null);
    }

    public static String getDemoUsername() {
        return getBasicAuthentication(Environment.DEMO, "username");
    }

    public static String getDemoPassword() {
        return getBasicAuthentication(Environment.DEMO, "password");
    }

    public static String getStagingUsername() {
        return getBasicAuthentication(Environment.STAGING, "username");
    }

    public static String getStagingPassword() {
        return getBasicAuthentication(Environment.STAGING, "password");
    }

    public static String getIntegrationUsername() {
        return getBasicAuthentication(Environment.INTEGRATION, "username");
    }

    public static String getIntegrationPassword() {
        return getBasicAuthentication(Environment.INTEGRATION, "password");
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getAuthenticationUrl() {
        return baseUrl + "/api/v1/authentication";
    }

    public static String getProfileUrl() {
        return baseUrl + "/api/v1/profile";
    }

    public static String getUsersStudyAidsUrl(String type) {
        return baseUrl + "/api/v1/study_aids?type=" + type;
    }

    public static String getStudyAidUrl(int studyAidId) {
        return baseUrl + "/api/v1/study_aids/" + studyAidId;
    }

    /**
     * The deck's own address, or with no id (0) the address that new decks are created at.
     */
    public static String getFlashCardDeckUrl(int flashCardDeckId) {
        // For example, 42 gives ".../flash_card_decks/42", and 0 or a negative id gives
        // ".../flash_card_decks".
        return baseUrl + "/api/v1/flash_card_decks" + (flashCardDeckId > 0 ? "/" + flashCardDeckId : "");
    }

    public static String getFlashCardImageUploadUrl(int flashCardDeckId) {
        return getFlashCardDeckUrl(flashCardDeckId) + "/images";
    }

    public static String getMediaUrl() {
        return baseUrl + "/api/v1/media";
    }
}
