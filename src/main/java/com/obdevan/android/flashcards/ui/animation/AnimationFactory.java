/*
 * Flips a ViewFlipper like a card. Both halves scale only horizontally, about the view's centre.
 * The outgoing child shrinks to zero width during the first half of the duration, and the incoming
 * child grows back to full width during the second half.
 */
package com.obdevan.android.flashcards.ui.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewFlipper;

/**
 * Card flip: the shown side narrows to nothing, then the other side widens into its place.
 */
public class AnimationFactory {

    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    public static void flipTransition(ViewFlipper viewFlipper, FlipDirection direction, int duration) {
        Animation out = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(duration / 2);
        Animation in = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(duration / 2);
        // Holds the incoming half back until the outgoing half ends. For 600 ms each half runs 300
        // ms, and an odd 601 ms still gives 300 ms each by integer division.
        in.setStartOffset(duration / 2);
        viewFlipper.setOutAnimation(out);
        viewFlipper.setInAnimation(in);
        // LEFT_RIGHT moves to the next child and RIGHT_LEFT to the previous one; both use the same
        // pair of animations.
        if (direction == FlipDirection.LEFT_RIGHT) {
            viewFlipper.showNext();
        } else {
            viewFlipper.showPrevious();
        }
    }
}
