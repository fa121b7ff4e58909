package com.obdevan.android.library.net.task;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.Collections;

/**
 * A plain GET with no headers of the app's. Arguments by position: context, url, handler.
 */
public class MakeSimpleGetRequestTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        // The url is params[1] and the handler params[2]. Headers go as an empty map rather than
        // null, and a call that could not be made is reported as "error".
        MakeRequestTask.reply((Handler) params[2],
                MakeRequestTask.send((String) params[1], "GET", null, Collections.<String, String>emptyMap(), false, "error"));
        return null;
    }
}
