/*
 * Tag record with its id, owning emotion id, name, description and template image URLs, made
 * Parcelable so it can travel through a Parcel, including inside a parceled Template.
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR is what
 * Android uses to rebuild instances.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class HashTag implements Parcelable {

    public int id;

    public int emotionId;
    public String name;
    public String desc;
    public List<String> templateImgUrlList;

    @Override
    public String toString() {
        return "HashTag{" +
                "emotionId='" + emotionId + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                '}';
    }

    public HashTag(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out as id, emotionId, name, desc, list, and the Parcel constructor reads them
        // back in this order, so a new field must sit at the same position in both.
        dest.writeInt(this.id);
        dest.writeInt(this.emotionId);
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeStringList(this.templateImgUrlList);
    }

    protected HashTag(Parcel in) {
        this.id = in.readInt();
        this.emotionId = in.readInt();
        this.name = in.readString();
        this.desc = in.readString();
        // The list is created before reading, so a tag written with a null list comes back with an
        // empty list instead of null.
        this.templateImgUrlList = new ArrayList<>();
        in.readStringList(this.templateImgUrlList);
    }

    public static final Creator<HashTag> CREATOR = new Creator<HashTag>() {
        @Override
        public HashTag createFromParcel(Parcel source) {
            return new HashTag(source);
        }

        @Override
        public HashTag[] newArray(int size) {
            return new HashTag[size];
        }
    };
}
