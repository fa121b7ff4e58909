package com.obdevan.android.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file uploaded to the server, such as a card's image.
 */
public class Media implements Parcelable {

    public static final Creator<Media> CREATOR = new JsonParcelCreator<>(Media.class);

    public int id;
    public String url;
    public String type;
    public String direct_upload_location;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcelCreator.write(this, dest);
    }
}
