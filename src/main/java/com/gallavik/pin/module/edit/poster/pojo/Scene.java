/*
 * Parcelable scene record holding an id and a name.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class Scene implements Parcelable {
    public int id;
    public String name;

    @Override
    public int describeContents() {
        return 0;
    }

    public Scene(){

    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    protected Scene(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild a Scene, as when Template reads its
     * scene with readParcelable.
     */
    public static final Creator<Scene> CREATOR = new Creator<Scene>() {
        @Override
        public Scene createFromParcel(Parcel source) {
            return new Scene(source);
        }

        @Override
        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };
}
