package com.obdevan.android.library.common;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.obdevan.android.library.utilities.CredentialStore;
import com.obdevan.android.library.utilities.Globals;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;

/**
 * Sets up the environment and the signed-in session at start, and holds the app's analytics
 * tracker.
 */
public abstract class BaseApplication extends Application {

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so Globals.token is set by the time
        // screens start.
        EnvironmentHelper.configureEnvironment(this, null);
        Globals.token = CredentialStore.getCredentials(this).getToken();
    }

    /**
     * The xml resource that configures the app's tracker.
     */
    protected abstract int getAppTrackerResourceId();

    /**
     * Synchronized so concurrent callers share the one tracker, which is made on first use.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getAppTrackerResourceId());
        }
        return tracker;
    }
}
