/*
 * Carries one wallpaper's url, preview url and local path between components as a Parcelable.
 * writeToParcel and the private constructor both use the order url, previewUrl, localPath, so any
 * field added must go into both at the same place.
 */
package com.talrevel.page.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One wallpaper: its image url, its preview url and, when it is already on the device, its path.
 */
public class Wallpaper implements Parcelable {
    public String url;
    public String previewUrl;
    public String localPath;

    public Wallpaper() {
    }

    private Wallpaper(Parcel in) {
        url = in.readString();
        previewUrl = in.readString();
        localPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(previewUrl);
        dest.writeString(localPath);
    }

    /**
     * Android uses this to rebuild a Wallpaper, or an empty array of them, from a parcel.
     */
    public static final Creator<Wallpaper> CREATOR = new Creator<Wallpaper>() {
        @Override
        public Wallpaper createFromParcel(Parcel in) {
            return new Wallpaper(in);
        }

        @Override
        public Wallpaper[] newArray(int size) {
            return new Wallpaper[size];
        }
    };
}
