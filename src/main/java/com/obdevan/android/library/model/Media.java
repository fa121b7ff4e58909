package com.obdevan.android.library.model;

/**
 * A file uploaded to the server, such as a card's image.
 */
public class Media extends JsonParcelable {

    public static final Creator<Media> CREATOR = new JsonParcelable.Creator<>(Media.class);

    /**
     * Public field names are the JSON keys. Renaming one changes the key.
     */
    public int id;
    public String url;
    public String type;
    public String direct_upload_location;
}
