package com.obdevan.android.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * A model written to a parcel as its JSON, the same form that is stored on the device and sent to
 * the server.
 */
abstract class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object becomes one JSON string. Fields Gson skips, such as transient ones, do
        // not survive the parcel.
        dest.writeString(new Gson().toJson(this));
    }

    static class Creator<T> implements Parcelable.Creator<T> {

        private final Class<T> clazz;

        Creator(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public T createFromParcel(Parcel source) {
            // The class must be one Gson can build from this JSON.
            return new Gson().fromJson(source.readString(), clazz);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T[] newArray(int size) {
            // The array is made of the real class, so the unchecked cast holds.
            return (T[]) Array.newInstance(clazz, size);
        }
    }
}
