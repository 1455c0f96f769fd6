/*
 * Carries one ringtone's four text fields between components as a Parcelable. writeToParcel writes
 * title, size, path and url in that order, and the private constructor reads them back in the same
 * order, so a field added or moved must change in both places together.
 */
package com.talrevel.page.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ringtone: its title and size text, where its file is kept on the device, and its url.
 */
public class Ringtone implements Parcelable {
    public String title;
    public String size;
    public String path;
    public String url;

    public Ringtone() {
    }

    private Ringtone(Parcel in) {
        title = in.readString();
        size = in.readString();
        path = in.readString();
        url = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(size);
        dest.writeString(path);
        dest.writeString(url);
    }

    /**
     * Android uses this to rebuild a Ringtone, or an empty array of them, from a parcel.
     */
    public static final Creator<Ringtone> CREATOR = new Creator<Ringtone>() {
        @Override
        public Ringtone createFromParcel(Parcel in) {
            return new Ringtone(in);
        }

        @Override
        public Ringtone[] newArray(int size) {
            return new Ringtone[size];
        }
    };
}
