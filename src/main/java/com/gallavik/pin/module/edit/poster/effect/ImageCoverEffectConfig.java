/*
 * Holds what an image-cover effect needs on disk: the md5 and file suffix of its image, the
 * PhotoFilters whose lut files go with it, and a lighten-mode flag. EffectResourceCache reads md5,
 * photoSuffixName and photoFilterList to locate and check those files.
 */
package com.gallavik.pin.module.edit.poster.effect;

import android.os.Parcel;

import com.gallavik.pin.module.edit.poster.filter.pojo.PhotoFilter;

import java.util.List;

public class ImageCoverEffectConfig extends EffectConfig {
    public String md5;
    public List<PhotoFilter> photoFilterList;
    public String photoSuffixName;

    public boolean isLightenMode;

    /**
     * This constructor leaves photoFilterList null and isLightenMode false.
     */
    public ImageCoverEffectConfig(String md5, String photoSuffixName) {
        this.md5 = md5;
        this.photoSuffixName = photoSuffixName;
    }

    public ImageCoverEffectConfig(List<PhotoFilter> photoFilterList, String md5, String photoSuffixName, boolean isLightenMode) {
        this.photoFilterList = photoFilterList;
        this.md5 = md5;
        this.photoSuffixName = photoSuffixName;
        this.isLightenMode = isLightenMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields are written first and read first in the Parcel constructor. The order
        // of the remaining fields must match exactly between the two methods.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.photoFilterList);
        dest.writeString(this.md5);
        dest.writeString(this.photoSuffixName);
        dest.writeByte(this.isLightenMode ? (byte) 1 : (byte) 0);
    }

    protected ImageCoverEffectConfig(Parcel in) {
        super(in);
        this.photoFilterList = in.createTypedArrayList(PhotoFilter.CREATOR);
        this.md5 = in.readString();
        this.photoSuffixName = in.readString();
        // Lighten mode travels as one byte, and any non-zero value reads back as true.
        this.isLightenMode = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageCoverEffectConfig> CREATOR = new Creator<ImageCoverEffectConfig>() {
        @Override
        public ImageCoverEffectConfig createFromParcel(Parcel source) {
            return new ImageCoverEffectConfig(source);
        }

        @Override
        public ImageCoverEffectConfig[] newArray(int size) {
            return new ImageCoverEffectConfig[size];
        }
    };
}
