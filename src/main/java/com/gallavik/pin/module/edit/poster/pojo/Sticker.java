/*
 * Sticker item with size, icon, name, remote resource URI and an optional local file path.
 * getStickerUrl prefers the local file when it exists, newStickerData turns a sticker into the
 * editor's StickerData element, and the Parcelable methods carry every field except localPath.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.evroza.android.poster.model.ElementType;
import com.evroza.android.poster.model.StickerData;
import com.weltezo.android.util.FileUtils;

public class Sticker implements Parcelable {
    public int height;
    public String icon;
    public String name;
    private String resUri;
    public int stickerId;
    public int width;

    /**
     * Checks the file system on each call: when the file at localPath exists that path is
     * returned, otherwise the remote resUri.
     */
    public String getStickerUrl() {
        return FileUtils.exists(localPath) ? localPath : resUri;
    }

    @Override
    public String toString() {
        return "Sticker{" +
                "height=" + height +
                ", icon='" + icon + '\'' +
                ", name='" + name + '\'' +
                ", resUri='" + resUri + '\'' +
                ", stickerId=" + stickerId +
                ", width=" + width +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.height);
        dest.writeString(this.icon);
        dest.writeString(this.name);
        dest.writeString(this.resUri);
        dest.writeInt(this.stickerId);
        dest.writeInt(this.width);
    }

    public Sticker() {
    }

    protected Sticker(Parcel in) {
        this.height = in.readInt();
        this.icon = in.readString();
        this.name = in.readString();
        this.resUri = in.readString();
        this.stickerId = in.readInt();
        this.width = in.readInt();
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel source) {
            return new Sticker(source);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    /**
     * Builds a STICKER element with fixed width and height 0.2 at x and y 0.3, ignoring this
     * sticker's own width and height fields; the element points at the remote resUri, not the
     * local path.
     */
    public static StickerData newStickerData(Sticker sticker) {
        StickerData data = new StickerData();
        data.type = ElementType.STICKER;
        data.width = 0.2f;
        data.height = 0.2f;
        data.x = 0.3f;
        data.y = 0.3f;

        data.sticker = new StickerData.Sticker();
        data.sticker.id = sticker.stickerId;
        data.sticker.imgUrl = sticker.resUri;
        return data;
    }

    /**
     * Returns the extension MimeTypeMap takes from resUri, e.g. a URI ending in "heart.png" gives
     * "png".
     */
    public String fileType() {
        return MimeTypeMap.getFileExtensionFromUrl(resUri);
    }

    /**
     * 贴纸在本地的地址
     * 优先使用该地址
     */
    private String localPath;

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }
}
