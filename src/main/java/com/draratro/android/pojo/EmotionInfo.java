/*
 * Holds one emotion image. Equality and hash use only memeId, so two entries with different URLs
 * but the same id are equal.
 */
package com.draratro.android.pojo;

import java.util.Objects;

public class EmotionInfo {
    public String imgUrl;
    public long memeId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmotionInfo emotionInfo = (EmotionInfo) o;
        return memeId == emotionInfo.memeId;
    }

    /**
     * Builds an entry for a custom image with memeId -1. Since equality uses only the id, any two
     * custom entries compare equal.
     */
    public static EmotionInfo customEmotinInfo(String url) {
        EmotionInfo info = new EmotionInfo();
        info.imgUrl = url;
        info.memeId = -1;
        return info;
    }

    @Override
    public int hashCode() {
        return Objects.hash(memeId);
    }

    @Override
    public String toString() {
        return "EmotionInfo{" +
                "imgUrl='" + imgUrl + '\'' +
                ", memeId=" + memeId +
                '}';
    }
}
