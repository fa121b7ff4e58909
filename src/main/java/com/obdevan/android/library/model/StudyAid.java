/*
 * Base state of a study aid (identity, text, author, sharing flags and save time), which
 * subclasses write as JSON through the parcel support they inherit. Gson reads and writes these
 * private fields directly, so renaming one changes the stored and sent form. Most fields can only
 * be set from here; only id, title, type, author id, public author and update time can be read
 * back.
 */
package com.obdevan.android.library.model;

import android.content.Context;
import android.text.TextUtils;

import com.obdevan.android.library.R;

/**
 * What every kind of study aid has. Field names are the JSON keys used on the device and by the
 * server.
 */
public abstract class StudyAid extends JsonParcelable {

    private int id;
    private String title;
    private String description;
    private String cached_tag_list;
    private String study_aid_type;
    private String clazz;
    private int author_id;
    private PublicAuthor public_author;
    private Permissions permissions;
    /**
     * These flags are stored apart from the permissions object, and each setter changes only its
     * own field.
     */
    private boolean is_private;
    private boolean published;
    private boolean copyable;
    /** When this copy was last saved on the device, or last changed on the server. */
    private long updated_at;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Falls back to the localized untitled string when the title is null or empty; for example, a
     * deck titled "" shows that string, while getTitle still returns "".
     */
    public String getSafeTitle(Context context) {
        return TextUtils.isEmpty(title) ? context.getString(R.string.untitled) : title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCachedTagList(String cachedTagList) {
        this.cached_tag_list = cachedTagList;
    }

    public String getStudyAidType() {
        return study_aid_type;
    }

    public void setStudyAidType(String studyAidType) {
        this.study_aid_type = studyAidType;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public int getAuthorId() {
        return author_id;
    }

    public void setAuthorId(int authorId) {
        this.author_id = authorId;
    }

    public PublicAuthor getPublicAuthor() {
        return public_author;
    }

    public void setPublicAuthor(PublicAuthor publicAuthor) {
        this.public_author = publicAuthor;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public void setPrivate(boolean isPrivate) {
        this.is_private = isPrivate;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updated_at = updatedAt;
    }
}
