package com.obdevan.android.library.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One app the user can share with: the intent to start, its name, the words to show and its icon.
 */
public class ShareOption {

    /**
     * All fields are final, but the intent and drawable themselves can still be changed by whoever
     * holds them.
     */
    public final Intent intent;
    public final String name;
    public final String description;
    public final Drawable icon;

    public ShareOption(Intent intent, String name, String description, Drawable icon) {
        this.intent = intent;
        this.name = name;
        this.description = description;
        this.icon = icon;
    }
}
