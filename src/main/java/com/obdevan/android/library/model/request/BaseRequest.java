package com.obdevan.android.library.model.request;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A request body sent to the server as JSON.
 */
public abstract class BaseRequest {

    /**
     * A new default Gson on each call. Subclasses may override it for other settings.
     */
    protected Gson getGson() {
        return new Gson();
    }

    public abstract JsonObject getRequestBody();
}
