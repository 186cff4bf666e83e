/*
 * Holds one photo entry shown in the square feed: deleted, liked and private flags, like count,
 * photo id, image URL and uploader. It travels between components as a Parcelable, so
 * writeToParcel and the Parcel constructor must handle the same fields in the same order and
 * types. id() gives stat reporting the photoId as the item id.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.android.stat.IStatItem;
import com.gallavik.pin.module.user.userinfo.User;

public class SquareData implements Parcelable, IStatItem {

    public int isDeleted;

    /**
     * 0:未点赞
     * 1:已点赞
     */
    public int isLiked;

    public int isPrivate;

    /**
     * 点赞数量
     */
    public int likeNum;

    /**
     * 照片ID
     */
    public int photoId;

    /**
     * 照片路径
     */
    public String photoUrl;
    public User userInfo;

    /**
     * The id of this stat item.
     *
     * @return id
     */
    @Override
    public long id() {
        // The int photoId is widened to the long that IStatItem expects.
        return photoId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must be added to the Parcel constructor at the same position, or
        // every later read gets the wrong value.
        dest.writeInt(this.isDeleted);
        dest.writeInt(this.isLiked);
        dest.writeInt(this.isPrivate);
        dest.writeInt(this.likeNum);
        dest.writeInt(this.photoId);
        dest.writeString(this.photoUrl);
        dest.writeParcelable(this.userInfo, flags);
    }

    public SquareData() {
    }

    /**
     * Reads back in exactly the order writeToParcel wrote.
     */
    protected SquareData(Parcel in) {
        this.isDeleted = in.readInt();
        this.isLiked = in.readInt();
        this.isPrivate = in.readInt();
        this.likeNum = in.readInt();
        this.photoId = in.readInt();
        this.photoUrl = in.readString();
        // Uses User's class loader so the nested Parcelable can be rebuilt.
        this.userInfo = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Parcel and Bundle to rebuild instances, for example in getParcelable.
     */
    public static final Parcelable.Creator<SquareData> CREATOR = new Parcelable.Creator<SquareData>() {
        @Override
        public SquareData createFromParcel(Parcel source) {
            return new SquareData(source);
        }

        @Override
        public SquareData[] newArray(int size) {
            return new SquareData[size];
        }
    };
}
