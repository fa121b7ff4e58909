package com.obdevan.android.library.model;

/**
 * One blank of a fill-in-the-blank question, at its position in the text.
 */
public class FillBlankAnswer {

    /**
     * Private with no setter, so only reflection such as Gson fills it.
     */
    private int position;

    public int getPosition() {
        return position;
    }
}
