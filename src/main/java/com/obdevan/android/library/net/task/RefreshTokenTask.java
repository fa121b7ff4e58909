package com.obdevan.android.library.net.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.obdevan.android.library.utilities.CredentialStore;
import com.obdevan.android.library.utilities.dataconversion.DataConversionHelper;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;

import java.util.Collections;

/**
 * Signs the stored account in again for a new token. Arguments by position: context, handler. A
 * call that could not be made is reported as "INTERNAL_ERROR".
 */
public class RefreshTokenTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        // The body holds the email and password saved by saveAccount. Either may be null when no
        // account was saved.
        byte[] body = DataConversionHelper.getBytesFromJsonObject(CredentialStore.getCredentialsJson((Context) params[0]));
        // This goes to the authentication url, not an endpoint of the app's API. The new token
        // reaches the handler in the reply, and this task does not store it.
        MakeRequestTask.reply((Handler) params[1], MakeRequestTask.send(EnvironmentHelper.getAuthenticationUrl(), "POST", body,
                Collections.singletonMap("Content-Type", "application/json"), false, "INTERNAL_ERROR"));
        return null;
    }
}
