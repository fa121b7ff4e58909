package com.obdevan.android.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows an image fetched from the server.
 */
public class FetchableImageView extends ImageView {

    /**
     * Only the layout-inflation constructor exists, so the view cannot be built in code from a
     * Context alone.
     */
    public FetchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
