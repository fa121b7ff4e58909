package com.obdevan.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.obdevan.android.library.model.Token;

/**
 * Keeps the signed-in account on the device: the email and password that get a new token, the
 * token itself, and the user's id and name.
 */
public class CredentialStore {

    /**
     * Every key read or written below lives in this one preferences file.
     */
    private static final String PREFERENCES = "credentials";

    /**
     * The stored credentials of the signed-in account.
     */
    public static class Credentials {

        private final String token;

        Credentials(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static Credentials getCredentials(Context context) {
        // The token is null until saveCredentials or saveRefreshCredentials has stored one.
        return new Credentials(getPreferences(context).getString("token", null));
    }

    /**
     * The body of an authentication request for the stored account.
     */
    public static JsonObject getCredentialsJson(Context context) {
        JsonObject json = new JsonObject();
        json.addProperty("email", getPreferences(context).getString("email", null));
        // Each value is null when saveAccount has not run.
        json.addProperty("password", getPreferences(context).getString("password", null));
        return json;
    }

    public static void saveAccount(Context context, String email, String password) {
        // apply writes to disk in the background, but later reads through this class see the new
        // values at once.
        getPreferences(context).edit().putString("email", email).putString("password", password).apply();
    }

    /**
     * Stores a token from signing in, with the user it belongs to.
     */
    public static void saveCredentials(Context context, Token token) {
        // Unlike saveRefreshCredentials, this stores the user id and name. It stores no login
        // time.
        getPreferences(context).edit()
                .putString("token", token.getAuthenticationToken())
                .putInt("ttl", token.getTtl())
                .putInt("user_id", token.getUserId())
                .putString("name", token.getName())
                .apply();
    }

    /**
     * The user id and name kept from signing in are left as they are. Only the token, its lifetime
     * and the login time change.
     */
    public static void saveRefreshCredentials(Context context, Token token, long loginTime) {
        getPreferences(context).edit()
                .putString("token", token.getAuthenticationToken())
                .putInt("ttl", token.getTtl())
                .putLong("login_time", loginTime)
                .apply();
    }

    public static int getUserId(Context context) {
        // This is 0 when no user id was saved.
        return getPreferences(context).getInt("user_id", 0);
    }

    public static String getUserName(Context context) {
        return getPreferences(context).getString("name", null);
    }
}
