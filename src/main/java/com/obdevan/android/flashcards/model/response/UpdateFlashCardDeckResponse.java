package com.obdevan.android.flashcards.model.response;

import org.json.JSONObject;

/**
 * The server's reply to a deck update: whether it was taken, and the deck's id.
 */
public class UpdateFlashCardDeckResponse {

    private final boolean success;
    private final int id;

    public UpdateFlashCardDeckResponse(JSONObject json) {
        // Missing keys read as false and 0 instead of throwing.
        success = json.optBoolean("success");
        id = json.optInt("id");
    }

    public boolean getSuccess() {
        return success;
    }

    public int getId() {
        return id;
    }
}
