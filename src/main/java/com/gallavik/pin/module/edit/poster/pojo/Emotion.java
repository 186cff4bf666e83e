/*
 * Carries an id and a name that are written to and read back from a Parcel in the same order, and
 * can be copied field by field from another instance.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 情绪（模版分类），也是首页 tab 的基类
 */
public class Emotion implements Parcelable {
    public int id;
    public String name;

    public Emotion() {
    }

    /**
     * A null source leaves id at 0 and name at null.
     */
    public Emotion(Emotion other) {
        if (other != null) {
            this.id = other.id;
            this.name = other.name;
        }
    }

    /**
     * Reads id then name, the order writeToParcel writes them; changing the order on one side only
     * breaks the round trip.
     */
    protected Emotion(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    public static final Creator<Emotion> CREATOR = new Creator<Emotion>() {
        @Override
        public Emotion createFromParcel(Parcel source) {
            return new Emotion(source);
        }

        @Override
        public Emotion[] newArray(int size) {
            return new Emotion[size];
        }
    };

    @Override
    public String toString() {
        return "Emotion{id=" + id + ", name='" + name + "'}";
    }
}
