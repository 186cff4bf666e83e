/*
 * Theme description for a moment card, covering background and banner images, colors kept as raw
 * strings, a minimum height, four paddings, a name, a thumbnail, an id and a type. It is
 * Parcelable, and writeToParcel and the Parcel constructor move all sixteen fields in one
 * identical order. Adding or moving a field therefore means editing both methods and toString
 * together.
 */
package com.draratro.android.edit.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 主题信息
 */
public class ThemeInfo implements Parcelable {

    /**
     * 背景图
     */
    public String bodyBgImg;

    /**
     * 背景延伸图
     */
    public String bottomBgImg;

    /**
     * 顶部BannerColor
     */
    public String cardBannerColor;

    /**
     * 顶部Banner
     */
    public String cardBannerImg;

    /**
     * CardColor
     */
    public String cardBodyColor;

    /**
     * 字体Color
     */
    public String fontColor;

    /**
     * 封面背景图
     */
    public String headBgImg;

    /**
     * 最小高度
     */
    public double minHeight;

    /**
     * 主题名称
     */
    public String name;

    /**
     * 缩略图
     */
    public String overviewImg;

    /**
     * 对应的主题ID
     */
    public long themeId;

    /**
     * 上边距
     */
    public double paddingTop;

    /**
     * 下边距
     */
    public double paddingBottom;

    /**
     * 左边距
     */
    public double paddingLeft;

    /**
     * 右边距
     */
    public double paddingRight;

    /**
     * 主题类型
     */
    public int type;

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The seven image and color strings go first; Parcel writes a null string as null and
        // reads it back as null.
        dest.writeString(this.bodyBgImg);
        dest.writeString(this.bottomBgImg);
        dest.writeString(this.cardBannerColor);
        dest.writeString(this.cardBannerImg);
        dest.writeString(this.cardBodyColor);
        dest.writeString(this.fontColor);
        dest.writeString(this.headBgImg);
        // minHeight sits between headBgImg and name, so the reader must take a double at exactly
        // this point.
        dest.writeDouble(this.minHeight);
        dest.writeString(this.name);
        dest.writeString(this.overviewImg);
        // themeId is the only long; the four paddings follow as doubles in top, bottom, left,
        // right order.
        dest.writeLong(this.themeId);
        dest.writeDouble(this.paddingTop);
        dest.writeDouble(this.paddingBottom);
        dest.writeDouble(this.paddingLeft);
        dest.writeDouble(this.paddingRight);
        dest.writeInt(this.type);
    }

    public ThemeInfo() {
    }

    /**
     * Mirror of writeToParcel: each read must use the same type at the same position, or later
     * fields receive misaligned bytes.
     */
    protected ThemeInfo(Parcel in) {
        this.bodyBgImg = in.readString();
        this.bottomBgImg = in.readString();
        this.cardBannerColor = in.readString();
        this.cardBannerImg = in.readString();
        this.cardBodyColor = in.readString();
        this.fontColor = in.readString();
        this.headBgImg = in.readString();
        // Matches writeDouble for minHeight; reading a string here would shift name, overviewImg
        // and every later field.
        this.minHeight = in.readDouble();
        this.name = in.readString();
        this.overviewImg = in.readString();
        this.themeId = in.readLong();
        this.paddingTop = in.readDouble();
        this.paddingBottom = in.readDouble();
        this.paddingLeft = in.readDouble();
        this.paddingRight = in.readDouble();
        this.type = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild ThemeInfo objects and arrays from a
     * Parcel.
     */
    public static final Creator<ThemeInfo> CREATOR = new Creator<ThemeInfo>() {
        @Override
        public ThemeInfo createFromParcel(Parcel source) {
            return new ThemeInfo(source);
        }

        @Override
        public ThemeInfo[] newArray(int size) {
            return new ThemeInfo[size];
        }
    };

    /**
     * Prints all sixteen fields in parceling order, quoting the string ones.
     */
    @Override
    public String toString() {
        return "ThemeInfo{" +
                "bodyBgImg='" + bodyBgImg + '\'' +
                ", bottomBgImg='" + bottomBgImg + '\'' +
                ", cardBannerColor='" + cardBannerColor + '\'' +
                ", cardBannerImg='" + cardBannerImg + '\'' +
                ", cardBodyColor='" + cardBodyColor + '\'' +
                ", fontColor='" + fontColor + '\'' +
                ", headBgImg='" + headBgImg + '\'' +
                ", minHeight=" + minHeight +
                ", name='" + name + '\'' +
                ", overviewImg='" + overviewImg + '\'' +
                ", themeId=" + themeId +
                ", paddingTop=" + paddingTop +
                ", paddingBottom=" + paddingBottom +
                ", paddingLeft=" + paddingLeft +
                ", paddingRight=" + paddingRight +
                ", type=" + type +
                '}';
    }
}
