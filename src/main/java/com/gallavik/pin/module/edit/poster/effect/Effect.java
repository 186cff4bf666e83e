/*
 * Describes one selectable poster effect: an id matching the ID_ constants, a display name, a
 * drawable resource for its thumbnail, and an optional EffectConfig with extra data. It travels
 * between Android components as a Parcelable, and it hands its id to statistics reporting as a
 * long through IStatItem.
 */
package com.gallavik.pin.module.edit.poster.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.android.stat.IStatItem;

public class Effect implements Parcelable, IStatItem {

    /**
     * EffectResourceCache treats any id of 0 or less as invalid, so this value never passes its
     * checks.
     */
    public static final int ID_INVALID = 0;
    public static final int ID_FOGGY = 1;
    public static final int ID_LUOYING = 2;
    public static final int ID_PAOPAO = 3;
    public static final int ID_SHANXIN = 4;
    public static final int ID_CAIXIN = 5;
    public static final int ID_XINGYAO = 6;


    public int id;
    public String name;
    public int imgResId;
    public EffectConfig effectConfig;

    public Effect() {
    }

    public Effect(int id, String name, int imgResId) {
        this.id = id;
        this.name = name;
        this.imgResId = imgResId;
    }

    public Effect(int id, String name, int imgResId, EffectConfig effectConfig) {
        this.id = id;
        this.name = name;
        this.imgResId = imgResId;
        this.effectConfig = effectConfig;
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.imgResId);
        // effectConfig is written together with its class, so a subclass such as
        // ImageCoverEffectConfig is rebuilt by its own CREATOR. A null config round-trips as null.
        dest.writeParcelable(this.effectConfig, flags);
    }

    protected Effect(Parcel in) {
        // The fields are read in exactly the order writeToParcel wrote them.
        this.id = in.readInt();
        this.name = in.readString();
        this.imgResId = in.readInt();
        this.effectConfig = in.readParcelable(EffectConfig.class.getClassLoader());
    }

    public static final Parcelable.Creator<Effect> CREATOR = new Parcelable.Creator<Effect>() {
        @Override
        public Effect createFromParcel(Parcel source) {
            return new Effect(source);
        }

        @Override
        public Effect[] newArray(int size) {
            return new Effect[size];
        }
    };
}
