package com.obdevan.android.library.model;

/**
 * Who may see a study aid: only its author, the service's users, or everyone on the web.
 */
public enum StudyAidVisibility {
    /**
     * Declared from narrowest to widest audience, and ordinal() follows that order.
     */
    ONLY_ME,
    GO_CONQR_USERS,
    WWW
}
