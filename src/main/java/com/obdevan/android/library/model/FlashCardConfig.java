package com.obdevan.android.library.model;

/**
 * Play settings of a flash card deck; decks made on the device keep the defaults.
 */
public class FlashCardConfig {
}
