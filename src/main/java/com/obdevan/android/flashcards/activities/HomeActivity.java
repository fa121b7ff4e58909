/*
 * Launcher screen that places the home fragment in its container on a fresh start and toasts the
 * title of a study aid whose upload is reported.
 */
package com.obdevan.android.flashcards.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.obdevan.android.flashcards.R;
import com.obdevan.android.flashcards.fragments.HomeFragment;

/**
 * The launcher screen, holding the home list of the user's decks.
 */
public class HomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // A restored state means the fragment manager brings the fragment back by itself; adding
        // it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, HomeFragment.newInstance()).commit();
        }
    }

    public void onStudyAidUploaded(int id, String title) {
        Toast.makeText(this, getString(R.string.study_aid_uploaded_message, title), Toast.LENGTH_SHORT).show();
    }
}
