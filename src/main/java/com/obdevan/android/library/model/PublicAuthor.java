package com.obdevan.android.library.model;

/**
 * The author of a study aid as others see it.
 */
public class PublicAuthor {

    private Profile profile;

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @Override
    public String toString() {
        // No profile gives an empty string. A profile without a name gives null.
        return profile != null ? profile.getName() : "";
    }
}
