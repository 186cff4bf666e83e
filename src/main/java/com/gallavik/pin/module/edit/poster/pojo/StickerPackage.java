/*
 * Downloadable sticker package holding its metadata, the stickers it contains and a local path. As
 * an IResource it reports packageId, resUrl and md5, a file name built from packageId and the type
 * "sticker". It is also Parcelable, with the stickers carried as a parceled list.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavik.pin.module.edit.poster.element.IResource;

import java.util.ArrayList;
import java.util.List;

/**
 * 贴纸包数据
 */
public class StickerPackage implements Parcelable, IResource {

  public String icon;
  public String md5;
  public String name;
  public int packageId;
  public String resUrl;
  public List<Sticker> stickerList;
  public String localPath;

  @Override
  public String toString() {
    return "StickerPackage{" + "icon='" + icon + '\'' + ", md5='" + md5 + '\'' + ", name='" + name + '\''
        + ", packageId="
        + packageId
        + ", resUrl='"
        + resUrl
        + '\''
        + ", stickerList="
        + (stickerList == null ? 0 : stickerList.size())
        + ", localPath="
        + localPath
        + '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.icon);
    dest.writeString(this.md5);
    dest.writeString(this.name);
    dest.writeInt(this.packageId);
    dest.writeString(this.resUrl);
    dest.writeList(this.stickerList);
  }

  public StickerPackage() {
  }

  protected StickerPackage(Parcel in) {
    this.icon = in.readString();
    this.md5 = in.readString();
    this.name = in.readString();
    this.packageId = in.readInt();
    this.resUrl = in.readString();
    // The list is created first and filled with Sticker's class loader so entries come back as
    // Sticker; a null list on the writing side arrives as an empty list.
    this.stickerList = new ArrayList<>();
    in.readList(this.stickerList, Sticker.class.getClassLoader());
  }

  public static final Parcelable.Creator<StickerPackage> CREATOR = new Parcelable.Creator<StickerPackage>() {
    @Override
    public StickerPackage createFromParcel(Parcel source) {
      return new StickerPackage(source);
    }

    @Override
    public StickerPackage[] newArray(int size) {
      return new StickerPackage[size];
    }
  };

  @Override
  public long id() {
    return packageId;
  }

  @Override
  public String downloadUrl() {
    return resUrl;
  }

  @Override
  public String md5() {
    return md5;
  }

  @Override
  public String fileName() {
    return getFileName(packageId);
  }

  /**
   * Decimal form of the id, e.g. package 42 becomes "42".
   */
  public static String getFileName(long id) {
    return String.valueOf(id);
  }

  @Override
  public String type() {
    return "sticker";
  }


}
