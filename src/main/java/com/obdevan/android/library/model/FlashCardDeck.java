/*
 * A study aid whose cards are kept in a list under the JSON key flash_cards; the getter returns
 * that same list, so changing it changes the deck.
 */
package com.obdevan.android.library.model;

import java.util.ArrayList;

/**
 * A deck of flash cards in their order.
 */
public class FlashCardDeck extends StudyAid {

    public static final Creator<FlashCardDeck> CREATOR = new JsonParcelable.Creator<>(FlashCardDeck.class);

    private ArrayList<FlashCard> flash_cards = new ArrayList<>();
    private FlashCardConfig config;

    public ArrayList<FlashCard> getFlashCards() {
        return flash_cards;
    }

    public void setFlashCards(ArrayList<FlashCard> flashCards) {
        this.flash_cards = flashCards;
    }

    public void setConfig(FlashCardConfig config) {
        this.config = config;
    }
}
