package com.talrevel.page.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Ringtone implements Parcelable {
    public String title;
    public String size;
    public String path;
    public String url;

    // SKELETON
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel dest, int flags) { }
}
