package com.obdevan.android.library.utilities.environment;

/**
 * The servers an app can talk to.
 */
public enum Environment {
    /**
     * Names are stored as text and read back with valueOf, so renaming a constant breaks choices
     * already saved on a device.
     */
    PRODUCTION,
    DEMO,
    STAGING,
    INTEGRATION
}
