/*
 * Request whose body is this object serialised by Gson, which puts the deck's card list under the
 * key flash_card_deck.
 */
package com.obdevan.android.flashcards.model.request;

import com.obdevan.android.library.model.request.BaseRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class UpdateDeckRequest extends BaseRequest {

	public UpdateFlashCardDeck flash_card_deck;
	
	@Override
	public JsonObject getRequestBody() {

		Gson gson = getGson();
		// Field names become JSON keys, which is why the field is named flash_card_deck; the Gson
		// settings come from getGson.
		return gson.toJsonTree(this).getAsJsonObject();
		
	}

	@Override
	public String toString() {
		return "[UpdateDeckRequest:"
				+ "flash_card_deck=" + flash_card_deck
				+ "]";
	}
	
}
