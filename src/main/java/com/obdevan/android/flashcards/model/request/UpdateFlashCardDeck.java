/*
 * Holds the card list of a deck update, turning each FlashCard into an UpdateFlashCardRequest; it
 * is serialised as flash_cards inside UpdateDeckRequest.
 */
package com.obdevan.android.flashcards.model.request;

import com.obdevan.android.library.model.FlashCard;

import java.util.ArrayList;

public class UpdateFlashCardDeck {

	private ArrayList<UpdateFlashCardRequest> flash_cards;
	
	public UpdateFlashCardDeck() {}
	
	/**
	 * Cards keep their order; an empty input gives an empty list, not null.
	 */
	public UpdateFlashCardDeck(ArrayList<FlashCard> cards) {
		
		ArrayList<UpdateFlashCardRequest> updateCards = new ArrayList<UpdateFlashCardRequest>();
		
		for (FlashCard card : cards) {
			
			UpdateFlashCardRequest updateCard = new UpdateFlashCardRequest(card);
			
			updateCards.add(updateCard);
			
		}
		
		this.flash_cards = updateCards;
		
	}

	public ArrayList<UpdateFlashCardRequest> getFlashCards() {
		return flash_cards;
	}
	
	public void setFlashCards(ArrayList<UpdateFlashCardRequest> flash_cards) {
		this.flash_cards = flash_cards;
	}
	
}
