/*
 * Is run as a JUnit test but uses TestSupport's static helpers rather than extending it, so the
 * server's lifetime belongs to its own try and finally block. Native graphics mode lets the decor
 * view draw into a real bitmap, and everything it finds goes to standard output with no assertion.
 */
package com.obdevan.android.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.obdevan.android.flashcards.activities.HomeActivity;
import com.obdevan.android.library.model.StudyAidListing;
import com.obdevan.android.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test): starts the server stand-in, signs the demo account in, launches the
 * manifest's launcher activity, waits for the home list, prints the titles it shows and writes a
 * screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = TestSupport.startServer(RuntimeEnvironment.getApplication(), 3);
        try {
            TestSupport.signIn(RuntimeEnvironment.getApplication());
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launch intent is passed along, but the activity class is fixed as HomeActivity;
            // the printout shows the intent's component name.
            Activity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
            // waitFor runs the main looper until the loading bar is gone, and fails after ten
            // seconds.
            TestSupport.waitFor(() -> home.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
            ListView list = home.findViewById(android.R.id.list);
            System.out.println("Home list of " + launcher.getComponent().getShortClassName() + ":");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + ((StudyAidListing) list.getAdapter().getItem(i)).getTitle());
            }
            if (list.getCount() == 0) {
                System.out.println("  " + home.getString(R.string.empty_list_message));
            }
            View root = home.getWindow().getDecorView();
            // The bitmap takes the size the decor view was given during setup.
            Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screenshot));
            // The path is relative to the working directory, and FileOutputStream throws if no
            // target directory exists there.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }
}
