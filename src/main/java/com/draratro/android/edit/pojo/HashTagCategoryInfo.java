/*
 * Tag category with its child tag list, made Parcelable. writeToParcel and the Parcel constructor
 * must move the fields in the same order: id, name, the hasMore byte, then the typed tag list.
 */
package com.draratro.android.edit.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltezo.android.polo.HashTagInfo;

import java.util.List;

/**
 * @desc 标签类目信息
 */
public class HashTagCategoryInfo implements Parcelable {
    // 类目ID
    public long categoryId;
    // 类目名称
    public String name;
    // 是否有更多子标签
    public boolean hasMore;
    // 该类目下的子标签列表
    public List<HashTagInfo> tagList;

    public HashTagCategoryInfo() {
    }

    protected HashTagCategoryInfo(Parcel in) {
        categoryId = in.readLong();
        name = in.readString();
        // hasMore travels as one byte, 1 for true and 0 for false.
        hasMore = in.readByte() != 0;
        // Rebuilds the tags with HashTagInfo.CREATOR, matching writeTypedList on the write side.
        tagList = in.createTypedArrayList(HashTagInfo.CREATOR);
    }

    public static final Creator<HashTagCategoryInfo> CREATOR = new Creator<HashTagCategoryInfo>() {
        @Override
        public HashTagCategoryInfo createFromParcel(Parcel in) {
            return new HashTagCategoryInfo(in);
        }

        @Override
        public HashTagCategoryInfo[] newArray(int size) {
            return new HashTagCategoryInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(categoryId);
        dest.writeString(name);
        dest.writeByte((byte) (hasMore ? 1 : 0));
        dest.writeTypedList(tagList);
    }
}
