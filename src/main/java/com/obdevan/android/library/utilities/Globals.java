package com.obdevan.android.library.utilities;

import com.obdevan.android.library.model.Profile;

/**
 * The signed-in session held in memory: the token sent with each call, its lifetime, when it was
 * issued, and the user's profile.
 */
public class Globals {

    /**
     * These are static fields, so they are lost when the process ends. CredentialStore keeps
     * token, lifetime and login time on disk.
     */
    public static String token;
    public static int ttl;
    public static long loginTime;
    public static Profile profile;
}
