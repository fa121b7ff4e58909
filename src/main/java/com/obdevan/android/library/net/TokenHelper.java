package com.obdevan.android.library.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.obdevan.android.library.R;
import com.obdevan.android.library.utilities.Globals;

/**
 * Handles a token that could not be renewed: the session ends and the user is told to sign in
 * again.
 */
public class TokenHelper {

    private static TokenHelper instance;

    /**
     * Null until the first getInstance builds it.
     */
    public static Handler errorHandler;

    private TokenHelper(final Context context) {
        // Bound to the main looper, so the token reset and toast run on the UI thread whichever
        // thread sends the message.
        errorHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // With no token held, later calls go out without the authentication header.
                Globals.token = null;
                Toast.makeText(context, R.string.session_expired_message, Toast.LENGTH_LONG).show();
            }
        };
    }

    public static TokenHelper getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds no activity.
            instance = new TokenHelper(context.getApplicationContext());
        }
        return instance;
    }
}
