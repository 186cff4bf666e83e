/*
 * Holds a font id and a name, parcelled as an int then a string and rebuilt through CREATOR, which
 * calls the protected Parcel constructor.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 模版里用到的字体（只有 id 和名字），用来展示和下载
 */
public class SimpleFontInfo implements Parcelable {
    public int fontId;
    public String name;

    public SimpleFontInfo() {
    }

    /**
     * Must read in the same order writeToParcel writes, int first, or the fields come back wrong.
     */
    protected SimpleFontInfo(Parcel in) {
        this.fontId = in.readInt();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.fontId);
        dest.writeString(this.name);
    }

    public static final Creator<SimpleFontInfo> CREATOR = new Creator<SimpleFontInfo>() {
        @Override
        public SimpleFontInfo createFromParcel(Parcel source) {
            return new SimpleFontInfo(source);
        }

        @Override
        public SimpleFontInfo[] newArray(int size) {
            // Returns an array of nulls of the asked size for the Parcel code to fill.
            return new SimpleFontInfo[size];
        }
    };

    @Override
    public String toString() {
        return "SimpleFontInfo{fontId=" + fontId + ", name='" + name + "'}";
    }
}
