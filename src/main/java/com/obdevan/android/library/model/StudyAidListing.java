package com.obdevan.android.library.model;

import android.content.Context;

import com.obdevan.android.library.R;

/**
 * One row of the user's study aids: a server listing, or a study aid saved only on this device.
 */
public class StudyAidListing {

    /**
     * Values are copied once in the constructor. Later edits to the study aid do not show here,
     * though getStudyAid returns the live object.
     */
    private int id;
    private String title;
    private String type;
    private int author_id;
    private long updated_at;
    /** The copy saved on this device; null for a listing that came from the server. */
    private transient StudyAid studyAid;

    /**
     * A null study aid throws here.
     */
    public StudyAidListing(StudyAid studyAid) {
        this.id = studyAid.getId();
        this.title = studyAid.getTitle();
        this.type = studyAid.getStudyAidType();
        this.author_id = studyAid.getAuthorId();
        this.updated_at = studyAid.getUpdatedAt();
        this.studyAid = studyAid;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getAuthorId() {
        return author_id;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public StudyAid getStudyAid() {
        return studyAid;
    }

    /**
     * The words shown to the user for a study aid type, such as "flashcard deck" for FlashCardDeck.
     */
    public static String getTypeString(Context context, String type) {
        // Only "FlashCardDeck" is translated. Any other type, null included, is returned
        // unchanged.
        return "FlashCardDeck".equals(type) ? context.getString(R.string.flash_card_deck) : type;
    }
}
