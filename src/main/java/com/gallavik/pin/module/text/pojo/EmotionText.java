/*
 * Describes one emotion-text item that is read from JSON and passed between Android components as
 * a Parcelable, with its identity resting on id alone. Gson maps the JSON keys resMd5 and resUri
 * onto md5 and url. The frame count is derived from url, which holds one or more comma-separated
 * entries. The stored count is only carried through parcels and the copy constructor.
 */
package com.gallavik.pin.module.text.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.draratro.android.stat.IStatItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

/**
 * 表情文字
 */
public class EmotionText implements Parcelable, IStatItem {

    public int id; // 文字ID
    public String text;  // 文字
    @SerializedName("resMd5")
    public String md5; // 文件md5
    @SerializedName("resUri")
    public String url; // 文件地址
    public String icon; // 文字icon
    public String transformColor;  // 变色规则
    public boolean selected; // 是否选中
    public String bgColor; // 底框颜色
    /**
     * Defaults to 1. getCount does not read this field.
     */
    private int count = 1;  // 帧数

    public EmotionText() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value.
     */
    protected EmotionText(Parcel in) {
        id = in.readInt();
        text = in.readString();
        transformColor = in.readString();
        count = in.readInt();
        md5 = in.readString();
        url = in.readString();
        bgColor = in.readString();
        icon = in.readString();
        selected = in.readByte() != 0;
    }

    /**
     * A null source leaves every field at its default, with count at 1. icon and selected are not
     * copied, so a copy starts unselected and with no icon.
     */
    public EmotionText(EmotionText other) {
        if (other == null) {
            return;
        }
        this.id = other.id;
        this.text = other.text;
        this.transformColor = other.transformColor;
        this.count = other.count;
        this.md5 = other.md5;
        this.url = other.url;
        this.bgColor = other.bgColor;
    }

    public static final Creator<EmotionText> CREATOR = new Creator<EmotionText>() {

        @Override
        public EmotionText createFromParcel(Parcel in) {
            return new EmotionText(in);
        }

        @Override
        public EmotionText[] newArray(int size) {
            return new EmotionText[size];
        }

    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmotionText that = (EmotionText) o;
        // Only id is compared, so two items with the same id but different text are equal.
        // hashCode hashes the same single field to stay consistent.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "EmotionText{" +
                "id=" + id +
                ", text='" + text + '\'' +
                ", transformColor='" + transformColor + '\'' +
                '}';
    }

    @Deprecated
    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        // A null or empty url gives 0 frames.
        if (TextUtils.isEmpty(url)) {
            return 0;
        }
        // Example: "a.png,b.png,c.png" splits into 3 parts. String.split drops trailing empty
        // parts, so "a.png,b.png," gives 2.
        return url.split(",").length;
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(text);
        dest.writeString(transformColor);
        dest.writeInt(count);
        dest.writeString(md5);
        dest.writeString(url);
        dest.writeString(bgColor);
        dest.writeString(icon);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An annotation type retained at runtime, used here only as a holder of plain int constants.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Page {

        int TEXT_SAYING = 1;       // 语录
        int TEXT_INPUT = 2;        // 文字输入框
        int EMOTION_TEXT_TAB = 3;  // 表情文字tab

    }


}
