package com.obdevan.android.library.model.response;

import org.json.JSONObject;

/**
 * The server's reply to creating a study aid: its new id, or why it was refused.
 */
public class CreateResponse {

    private final boolean success;
    private final int id;
    private final String message;

    public CreateResponse(JSONObject json) {
        // Missing keys give false, 0 and an empty message, so an empty reply reads as a refusal
        // with no reason.
        success = json.optBoolean("success");
        id = json.optInt("id");
        message = json.optString("message");
    }

    public boolean isSuccess() {
        return success;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
