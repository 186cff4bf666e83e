// Stand-in for the Matisse gallery picker: one album (a MediaStore bucket), the "all pictures"
// album, or the fork's "take a photo" entry at the head of the album list.
package com.zhihu.matisse.internal.entity;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.zhihu.matisse.R;

public class Album implements Parcelable {

    public static final String ALBUM_ID_ALL = String.valueOf(-1);
    public static final String ALBUM_ID_CAPTURE = String.valueOf(-2);
    public static final String COLUMN_COUNT = "count";

    private final String mId;
    private final String mCoverPath;
    private final String mDisplayName;
    private final long mCount;

    public Album(String id, String coverPath, String displayName, long count) {
        mId = id;
        mCoverPath = coverPath;
        mDisplayName = displayName;
        mCount = count;
    }

    /**
     * Reads the row the album cursor (AlbumLoader) stands on.
     */
    public static Album valueOf(Cursor cursor) {
        return new Album(
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)),
                cursor.getLong(cursor.getColumnIndex(COLUMN_COUNT)));
    }

    public String getId() {
        return mId;
    }

    public String getCoverPath() {
        return mCoverPath == null ? "" : mCoverPath;
    }

    public String getDisplayName(Context context) {
        if (isAll()) {
            return context.getString(R.string.matisse_album_name_all);
        }
        if (isCapture()) {
            return context.getString(R.string.matisse_button_capture);
        }
        return mDisplayName;
    }

    public boolean isAll() {
        return ALBUM_ID_ALL.equals(mId);
    }

    public boolean isCapture() {
        return ALBUM_ID_CAPTURE.equals(mId);
    }

    public boolean isEmpty() {
        return mCount == 0;
    }

    protected Album(Parcel source) {
        mId = source.readString();
        mCoverPath = source.readString();
        mDisplayName = source.readString();
        mCount = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mCoverPath);
        dest.writeString(mDisplayName);
        dest.writeLong(mCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
