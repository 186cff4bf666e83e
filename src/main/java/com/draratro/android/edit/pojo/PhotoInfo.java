/*
 * Photo metadata record whose fields Gson maps from the qe_-prefixed JSON keys given by
 * SerializedName. Its toString renders both timestamps through parseTimestamp and shows the byte
 * count as a readable size.
 */
package com.draratro.android.edit.pojo;

import android.text.format.Formatter;

import com.google.gson.annotations.SerializedName;
import com.weltezo.android.util.TimeUtils;
import com.draratro.android.app.AppContext;

/**
 * @desc 照片信息
 */
public class PhotoInfo {

    @SerializedName("qe_photo_name")
    public String fileName;

    @SerializedName("qe_photo_create_time")
    public long createTime;

    @SerializedName("qe_photo_modified_time")
    public long lastModifiedTime;

    @SerializedName("qe_photo_width")
    public int width;

    @SerializedName("qe_photo_height")
    public int height;

    @SerializedName("qe_photo_size")
    public long fileSize;

    @SerializedName("qe_resolution_x")
    public int resolutionX;

    @SerializedName("qe_resolution_y")
    public int resolutionY;

    @SerializedName("qe_latitude")
    public double latitude;

    @SerializedName("qe_longitude")
    public double longitude;

    /**
     * A zero timestamp prints as the literal "0" without formatting. Any other value goes through
     * TimeUtils with a colon-separated pattern of year, month and day, then hours, minutes and
     * seconds.
     */
    private String parseTimestamp(long timestamp) {
        if (timestamp == 0) {
            return "0";
        }
        return TimeUtils.formatTime(timestamp, "yyyy:MM:dd HH:mm:ss");
    }

    @Override
    public String toString() {
        // Needs AppContext.getContext() to be available, because Formatter.formatFileSize takes a
        // Context.
        return "PhotoInfo{" +
                "fileName='" + fileName + '\'' +
                ", createTime=" + parseTimestamp(createTime) +
                ", lastModifiedTime=" + parseTimestamp(lastModifiedTime) +
                ", height=" + height +
                ", width=" + width +
                ", fileSize=" + Formatter.formatFileSize(AppContext.getContext(), fileSize) +
                ",resolutionX=" + resolutionX +
                ",resolutionY=" + resolutionY + '}';
    }
}
