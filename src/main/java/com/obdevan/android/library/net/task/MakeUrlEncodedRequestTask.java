package com.obdevan.android.library.net.task;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.Collections;

/**
 * Sends form data. Arguments by position: context, url, method, url-encoded bytes, handler.
 */
public class MakeUrlEncodedRequestTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        // The bytes in params[3] must already be form-encoded, because only the Content-Type
        // header is added here. The method comes from params[2], and a call that could not be made
        // is reported as "error".
        MakeRequestTask.reply((Handler) params[4], MakeRequestTask.send((String) params[1], (String) params[2], (byte[]) params[3],
                Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), false, "error"));
        return null;
    }
}
