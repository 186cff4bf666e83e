/*
 * Describes a tag that is mapped from JSON, passed between Android components as a Parcelable, and
 * reported to statistics through IStatContent. For statistics, contentType, title and postId
 * return the first bizType, the name and the id. writeToParcel and the Parcel constructor must
 * keep the same field order, or every later field is read from the wrong position. bizTypes lists
 * the content kinds the tag applies to, and isArticleTag accepts only the single value 7.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.annotations.SerializedName;
import com.draratro.android.stat.IStatContent;

import java.util.ArrayList;
import java.util.List;

public class HashTagInfo implements Parcelable, IStatContent {

    /**
     * JSON may supply the id under either "tagId" or "id"; it stays -1 when the no-arg constructor
     * is used and nothing sets it.
     */
    @SerializedName(value = "tagId", alternate = {"id"})
    public long id = -1;
    public String name;
    @Deprecated
    public String promotionText;
    public String jumpUrl;
    public String coverUrl; // Tag 的封面
    public int count; // 含有该 Tag 标签的内容数
    public int weigh; // 权重
    public List<Integer> bizTypes; // 标志该 Tag 属于哪些内容
    public boolean isCategory;
    public String color;
    public int contentCount;
    public int viewCount;
    /**
     * Stored as an int flag; isUserTag() treats only 1 as true, so 0 or any other value means
     * false.
     */
    public int isUserTag;

    public HashTagInfo() {

    }

    public HashTagInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public HashTagInfo(long id, String name, int isUserTag) {
        this.id = id;
        this.name = name;
        this.isUserTag = isUserTag;
    }

    @Deprecated
    public HashTagInfo(long id, String name, String promotionText) {
        this.id = id;
        this.name = name;
        this.promotionText = promotionText;
    }

    public boolean isUserTag() {
        return isUserTag == 1;
    }

    public boolean isValid() {
        // Only the name decides validity; a tag with id -1 and a non-empty name is still valid.
        return !TextUtils.isEmpty(name);
    }

    public boolean isArticleTag() {
        return isArticleTag(bizTypes);
    }

    public static boolean isArticleTag(List<Integer> bizTypes) {
        // True only for a list with exactly one element equal to 7: [7] gives true, while [7, 1],
        // an empty list or null give false.
        return bizTypes != null && bizTypes.size() == 1 && bizTypes.get(0) == 7;
    }

    @Override
    public int contentType() {
        // A null list yields -1; otherwise the first element comes from CollectionUtil.getFirst.
        if (bizTypes != null) {
            return CollectionUtil.getFirst(bizTypes);
        } else {
            return -1;
        }
    }

    @Override
    public String title() {
        return name;
    }

    @Override
    public long postId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here has a matching read in the same position in the Parcel constructor, so a
        // new field must be added at the same place in both.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.promotionText);
        dest.writeString(this.coverUrl);
        dest.writeInt(this.count);
        dest.writeInt(this.weigh);
        dest.writeString(this.jumpUrl);
        dest.writeList(this.bizTypes);
        dest.writeByte(this.isCategory ? (byte) 1 : (byte) 0);
        dest.writeString(this.color);
        dest.writeInt(this.contentCount);
        dest.writeInt(this.viewCount);
        dest.writeInt(this.isUserTag);
    }

    protected HashTagInfo(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.promotionText = in.readString();
        this.coverUrl = in.readString();
        this.count = in.readInt();
        this.weigh = in.readInt();
        this.jumpUrl = in.readString();
        // readList adds into an existing list, so the list has to be created before the read.
        this.bizTypes = new ArrayList<>();
        in.readList(this.bizTypes, Integer.class.getClassLoader());
        // The boolean is sent as a single byte, 1 for true, and any non-zero byte reads back as
        // true.
        this.isCategory = in.readByte() != 0;
        this.color = in.readString();
        this.contentCount = in.readInt();
        this.viewCount = in.readInt();
        this.isUserTag = in.readInt();
    }

    public static final Creator<HashTagInfo> CREATOR = new Creator<HashTagInfo>() {
        @Override
        public HashTagInfo createFromParcel(Parcel source) {
            return new HashTagInfo(source);
        }

        @Override
        public HashTagInfo[] newArray(int size) {
            return new HashTagInfo[size];
        }
    };
}
