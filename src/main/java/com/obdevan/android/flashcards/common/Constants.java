/*
 * Labels sent to Google Analytics: the names of actions on flashcard decks and the name of the
 * deck edit screen.
 */
package com.obdevan.android.flashcards.common;

public class Constants {

    //region Google Analytics Code
    public static final String GA_ACTION_CREATE_FLASHCARD_DECK = "Create New Flashcard Deck";
    public static final String GA_ACTION_DELETE_FLASHCARD_DECK = "Delete Flashcard Deck";
    public static final String GA_ACTION_PLAY_FLASHCARD_DECK = "Play Flashcard Deck";
    public static final String GA_ACTION_EDIT_FLASHCARD_DECK_METADATA = "Edit Flashcard Deck Metadata";

    /**
     * A screen name, not an action, unlike the labels above.
     */
    public static final String GA_SCREEN_EDIT_FLASHCARD_DECK = "Edit Flashcard Deck Screen";
    //endregion
}
