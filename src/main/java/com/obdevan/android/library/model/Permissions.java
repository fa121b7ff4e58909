package com.obdevan.android.library.model;

/**
 * What other users may do with a study aid.
 */
public class Permissions {

    /**
     * Nothing here reads the flags back. They travel only inside the study aid's JSON.
     */
    private boolean viewable;
    private boolean editable;
    private boolean copyable;

    public Permissions(boolean viewable, boolean editable, boolean copyable) {
        this.viewable = viewable;
        this.editable = editable;
        this.copyable = copyable;
    }
}
