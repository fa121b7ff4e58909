package com.obdevan.android.library.utilities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

public class UIUtils {

    /**
     * Shows the title in the action bar, with the up arrow that leads back.
     */
    public static void configureActionBar(Activity activity, String title) {
        // getActionBar is null for an activity whose theme has no action bar, and the next line
        // would then throw.
        ActionBar actionBar = activity.getActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows or hides the view with the given animation.
     */
    public static void toggleView(View view, boolean show, Context context, int animationId) {
        // The animation starts before the visibility change. When hiding, GONE also frees the
        // view's space in the layout.
        view.startAnimation(AnimationUtils.loadAnimation(context, animationId));
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
