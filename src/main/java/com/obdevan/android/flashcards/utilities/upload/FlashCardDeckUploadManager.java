/*
 * Supplies the deck-specific parts the generic UploadManager needs to send a flash card deck.
 * These are the endpoint URL for a study aid id, a request body that wraps the deck's cards under
 * flash_card_deck, and the list of image upload tasks.
 */
package com.obdevan.android.flashcards.utilities.upload;

import android.content.Context;
import android.util.Log;

import com.obdevan.android.flashcards.model.request.UpdateDeckRequest;
import com.obdevan.android.flashcards.model.request.UpdateFlashCardDeck;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.utilities.cache.ImageCacher;
import com.obdevan.android.library.utilities.creation.upload.UploadManager;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;

import java.util.ArrayList;

public class FlashCardDeckUploadManager extends UploadManager<FlashCardDeck, UpdateDeckRequest, UploadFlashCardImageTask> {
	@Override
	protected String getUploadUrl(int studyAidId) {
		return EnvironmentHelper.getFlashCardDeckUrl(studyAidId);
	}

	@Override
	protected UpdateDeckRequest getUploadRequest(FlashCardDeck flashCardDeck) {
		// Only the card list goes into the request; other deck fields such as title or description
		// are not copied into it.
		UpdateFlashCardDeck updateFlashCardDeck = new UpdateFlashCardDeck(flashCardDeck.getFlashCards());
		UpdateDeckRequest updateDeckRequest = new UpdateDeckRequest();
		updateDeckRequest.flash_card_deck = updateFlashCardDeck;
		return updateDeckRequest;
	}

	@Override
	protected ArrayList<UploadFlashCardImageTask> getUploadImageTasks(Context context, ImageCacher imageCacher, FlashCardDeck flashCardDeck) {
		Log.e("devtag", "FlashCardDeckUploadManager.getUploadImageTasks");
		// Returns a new, empty list, so no UploadFlashCardImageTask is built for the deck here.
		ArrayList<UploadFlashCardImageTask> uploadImageTasks = new ArrayList<>();

		return uploadImageTasks;
	}
}
