/*
 * Sticker placement record holding an id, x and y position, image URL, rotation and scale, made
 * Parcelable. writeToParcel and the Parcel constructor exchange the six fields in one fixed order:
 * long, int, int, String, int, double. Any added or reordered field must change both sides
 * together.
 */
package com.draratro.android.edit.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class StickerInfo implements Parcelable {
    public long stickerId;
    public int posX;
    public int posY;
    public String imgUrl;
    public int rotate;
    public double scaling;

    @Override
    public String toString() {
        return "StickerInfo{" +
                "stickerId=" + stickerId +
                ", posX=" + posX +
                ", posY=" + posY +
                ", imgUrl='" + imgUrl + '\'' +
                ", rotate=" + rotate +
                ", scaling=" + scaling +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.stickerId);
        dest.writeInt(this.posX);
        dest.writeInt(this.posY);
        dest.writeString(this.imgUrl);
        dest.writeInt(this.rotate);
        dest.writeDouble(this.scaling);
    }

    public StickerInfo() {
    }

    /**
     * Reads must mirror writeToParcel exactly; reading scaling before rotate, for example, would
     * misread both values.
     */
    protected StickerInfo(Parcel in) {
        this.stickerId = in.readLong();
        this.posX = in.readInt();
        this.posY = in.readInt();
        this.imgUrl = in.readString();
        this.rotate = in.readInt();
        this.scaling = in.readDouble();
    }

    /**
     * Android looks up this static CREATOR field to rebuild StickerInfo objects and arrays; it
     * delegates to the protected constructor.
     */
    public static final Creator<StickerInfo> CREATOR = new Creator<StickerInfo>() {
        @Override
        public StickerInfo createFromParcel(Parcel source) {
            return new StickerInfo(source);
        }

        @Override
        public StickerInfo[] newArray(int size) {
            return new StickerInfo[size];
        }
    };
}
