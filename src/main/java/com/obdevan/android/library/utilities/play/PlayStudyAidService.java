package com.obdevan.android.library.utilities.play;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a study aid to the app that plays it, which opens the study aid's link.
 */
public class PlayStudyAidService {

    private static final String PREFERENCES = "play_study_aid";

    /**
     * Remembers that the user has been told about the app that plays study aids.
     */
    public void saveConsumptionAppPromptShownPreference(Context context) {
        // Only ever writes true; nothing in this class clears or reads the flag.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("consumption_app_prompt_shown", true).apply();
    }

    public void playStudyAid(Context context, int studyAidId) {
        // Id 1 gives the path "/p/1". startActivity throws ActivityNotFoundException if no app can
        // open the link.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://www.obdevan.com/p/%s", studyAidId))));
    }
}
