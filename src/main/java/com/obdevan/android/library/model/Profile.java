package com.obdevan.android.library.model;

/**
 * The signed-in user's profile, as the server's profile call returns it.
 */
public class Profile {

    /**
     * May be null, which PublicAuthor.toString then returns as is.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
