/*
 * Shrinks an EditText's font in fixed steps, starting from the size it was inflated with, until
 * the wrapped text fits the box's inner height. It measures again on every text or size change.
 * Each size it finds is remembered per box size and text, so repeated layouts skip the measuring.
 */
package com.obdevan.android.flashcards.ui.view;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * A text box whose text shrinks, down to a minimum size, until it fits the box.
 */
public class AutoResizeEditText extends EditText {

    private static final float MIN_TEXT_SIZE = 20;
    private static final float STEP = 2;

    private final float maxTextSize;
    private final Map<String, Float> sizeCache = new HashMap<>();
    private boolean enableSizeCache = true;

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inflated size, in pixels, is the ceiling every fit starts from, which is why the
        // result is applied in pixel units.
        maxTextSize = getTextSize();
    }

    /**
     * With the cache on, the size found for a text and box size is reused.
     */
    public void setEnableSizeCache(boolean enableSizeCache) {
        this.enableSizeCache = enableSizeCache;
        // Emptied on every toggle, so sizes found earlier are never reused after the setting
        // changes.
        sizeCache.clear();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        resizeText();
    }

    private void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before layout, or when padding fills the box, there is no room to fit into, so the
        // current size is left alone.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The key joins the inner size and the text, e.g. "300x120:Hello", so a change in either
        // gets a fresh measurement.
        String key = width + "x" + height + ":" + getText();
        Float size = enableSizeCache ? sizeCache.get(key) : null;
        if (size == null) {
            TextPaint paint = new TextPaint(getPaint());
            size = maxTextSize;
            // With a ceiling of 30 px it tries 30, 28 … 22; if none of those fits, the loop exits
            // at 20 without measuring and 20 is used.
            while (size > MIN_TEXT_SIZE) {
                paint.setTextSize(size);
                if (StaticLayout.Builder.obtain(getText(), 0, getText().length(), paint, width).build().getHeight() <= height) {
                    break;
                }
                size -= STEP;
            }
            if (enableSizeCache) {
                sizeCache.put(key, size);
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
