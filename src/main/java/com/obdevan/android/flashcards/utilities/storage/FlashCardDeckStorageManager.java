/*
 * Saves flash card decks through the shared StorageManager. Before saving, each card is numbered
 * by its list index, so the stored positions follow the deck's list order.
 */
package com.obdevan.android.flashcards.utilities.storage;

import com.obdevan.android.flashcards.utilities.upload.FlashCardDeckUploadManager;
import com.obdevan.android.library.model.FlashCard;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.utilities.creation.storage.StorageManager;

public class FlashCardDeckStorageManager extends StorageManager<FlashCardDeck, FlashCardDeckUploadManager> {

	public FlashCardDeckStorageManager(FlashCardDeckUploadManager uploadManager) {
		super(uploadManager);
	}

	@Override
	protected void beforeSave(FlashCardDeck flashCardDeck) {
		// The base hook runs first. Null cards are skipped but still use up an index: [a, null, b]
		// gives a position 0 and b position 2.
		super.beforeSave(flashCardDeck);
		if (flashCardDeck.getFlashCards() != null) {
			for (int i = 0 ; i < flashCardDeck.getFlashCards().size() ; i++) {
				FlashCard card = flashCardDeck.getFlashCards().get(i);
				if (card != null) {
					card.setPosition(i);
				}
			}
		}
	}
}
