package com.obdevan.android.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * Reads a model written to a parcel as its JSON, the same form that is stored on the device and
 * sent to the server.
 */
class JsonParcelCreator<T> implements Parcelable.Creator<T> {

    private final Class<T> clazz;

    JsonParcelCreator(Class<T> clazz) {
        this.clazz = clazz;
    }

    static void write(Object model, Parcel dest) {
        dest.writeString(new Gson().toJson(model));
    }

    @Override
    public T createFromParcel(Parcel source) {
        return new Gson().fromJson(source.readString(), clazz);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(int size) {
        return (T[]) Array.newInstance(clazz, size);
    }
}
