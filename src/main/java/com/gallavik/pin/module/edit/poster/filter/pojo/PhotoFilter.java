/*
 * Holds one photo filter resource as a parcelable object. It stores the filter's identity, display
 * name and icon, its download location and checksum, some list state (selected, downloading, retry
 * count) and a blend intensity that starts at 0.7. Through IResource it also describes itself as a
 * downloadable resource: type "filter", its id, a download URL built from resUrl, its md5 and a
 * file name derived from the id. Equality and hashing use only filterId, so two instances that
 * differ in name or intensity still count as the same filter in sets and maps. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.gallavik.pin.module.edit.poster.filter.pojo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.weltezo.android.manager.oss.OssImageUrl;
import com.gallavik.pin.module.edit.poster.element.IResource;

import java.util.Objects;

public class PhotoFilter implements Parcelable, IResource {

    // 0表示为无滤镜filter
    public static final long NONE_FILTER_ID = 0;

    /**
     * Starting blend intensity for a filter; the intensity field below is initialised to it.
     */
    public static final float DEF_INTENSITY = 0.7f;

    public long filterId;
    public String name;
    public String icon;
    public String resUrl;
    public String md5;
    /**
     * transient affects only Java serialization; the parcel methods below still write and read
     * this bitmap.
     */
    public transient Bitmap imageBmp;
    public boolean isSelected;
    public boolean isDownloading;
    public int retryCount;
    public float intensity = DEF_INTENSITY;
    public boolean modified;

    public PhotoFilter() {
    }

    /**
     * Reads must mirror writeToParcel field by field. A field added in one place but not at the
     * same position in the other makes every later field read from the wrong bytes.
     */
    protected PhotoFilter(Parcel in) {
        filterId = in.readLong();
        name = in.readString();
        icon = in.readString();
        resUrl = in.readString();
        md5 = in.readString();
        imageBmp = in.readParcelable(Bitmap.class.getClassLoader());
        // Each boolean is stored as one byte, 1 for true and 0 for false, and any nonzero byte
        // reads back as true.
        isSelected = in.readByte() != 0;
        isDownloading = in.readByte() != 0;
        retryCount = in.readInt();
        intensity = in.readFloat();
        modified = in.readByte() != 0;
    }

    public static final Creator<PhotoFilter> CREATOR = new Creator<PhotoFilter>() {
        @Override
        public PhotoFilter createFromParcel(Parcel in) {
            return new PhotoFilter(in);
        }

        @Override
        public PhotoFilter[] newArray(int size) {
            return new PhotoFilter[size];
        }
    };

    @Override
    public String type() {
        return "filter";
    }

    @Override
    public long id() {
        return filterId;
    }

    @Override
    public String downloadUrl() {
        return OssImageUrl.disableResize(resUrl);
    }

    @Override
    public String md5() {
        return md5;
    }

    @Override
    public String fileName() {
        return getFileName(filterId);
    }

    /**
     * Static so a file name can be built from an id without an instance; for example, id 42 gives
     * "filter_42" and the none-filter id 0 gives "filter_0".
     */
    public static String getFileName(long filterId) {
        return "filter_" + filterId;
    }

    public boolean isNoneFilter() {
        return filterId == NONE_FILTER_ID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PhotoFilter filter = (PhotoFilter) o;
        // Only filterId is compared, so a copy with a changed intensity, selection or bitmap still
        // equals the original.
        return filterId == filter.filterId;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps equal filters in the same
        // hash bucket.
        return Objects.hash(filterId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(filterId);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(resUrl);
        dest.writeString(md5);
        // The bitmap is written with the caller's flags and read back in the constructor with
        // Bitmap's class loader.
        dest.writeParcelable(imageBmp, flags);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isDownloading ? 1 : 0));
        dest.writeInt(retryCount);
        dest.writeFloat(intensity);
        dest.writeByte((byte) (modified ? 1 : 0));
    }
}
