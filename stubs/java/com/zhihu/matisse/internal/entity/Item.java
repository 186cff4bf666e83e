// Stand-in for the Matisse gallery picker: one picture of the grid. The fork adds the file path
// (data) and sample pictures (isSample: a remote url from the server, shown before the gallery).
package com.zhihu.matisse.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.zhihu.matisse.MimeType;

public class Item implements Parcelable {

    public static final long ITEM_ID_CAPTURE = -1;

    public final long id;
    public final String mimeType;
    public final long size;
    /** Milliseconds; 0 for pictures. */
    public final long duration;
    /** Path of the file on the device; "" for sample pictures. */
    public String data;
    public Uri uri;
    public boolean isSample;

    public Item(long id, String mimeType, long size, long duration, String data) {
        this.id = id;
        this.mimeType = mimeType;
        this.size = size;
        this.duration = duration;
        this.data = data;
        // Every item gets an Images content uri here, whatever its mime type, unlike Matisse,
        // which uses the Video or Files content uri for videos and other types.
        this.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Reads the row the media cursor (AlbumMediaLoader) stands on.
     */
    public static Item valueOf(Cursor cursor) {
        int durationIndex = cursor.getColumnIndex("duration");
        return new Item(
                cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)),
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)),
                durationIndex >= 0 ? cursor.getLong(durationIndex) : 0,
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
    }

    public boolean isCapture() {
        return id == ITEM_ID_CAPTURE;
    }

    public boolean isGif() {
        return MimeType.GIF.toString().equals(mimeType);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Item)) {
            return false;
        }
        Item other = (Item) obj;
        // Mime type, size and duration are not compared here, unlike Matisse, whose Item equality
        // also requires them to match.
        return id == other.id && isSample == other.isSample
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int hashCode() {
        int result = Long.valueOf(id).hashCode();
        result = 31 * result + (uri == null ? 0 : uri.hashCode());
        return 31 * result + (isSample ? 1 : 0);
    }

    protected Item(Parcel source) {
        id = source.readLong();
        mimeType = source.readString();
        size = source.readLong();
        duration = source.readLong();
        data = source.readString();
        uri = source.readParcelable(Uri.class.getClassLoader());
        isSample = source.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeString(data);
        dest.writeParcelable(uri, 0);
        dest.writeInt(isSample ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
