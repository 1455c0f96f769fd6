package com.talrevel.page.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Wallpaper implements Parcelable {
    public String url;
    public String previewUrl;
    public String localPath;

    // SKELETON
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel dest, int flags) { }
}
