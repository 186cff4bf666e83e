/*
 * Holds an audio post card as public fields, with its nested audio duration and voice url, and
 * gives both classes readable string forms.
 */
package com.draratro.android.pojo;

import java.util.List;

/**
 * Data of an audio post card.
 */
public class AudioArticleInfo {
    public long id;
    public long createTime;
    public String title;
    public String summary;
    public List<String> keywords;
    public int isAnonymous;
    public String coverUrl;
    public AudioInfo audioInfo;

    public static class AudioInfo {
        public long duration;
        public String voiceUrl;

        @Override
        public String toString() {
            return "AudioInfo{duration=" + duration + ", voiceUrl='" + voiceUrl + "'}";
        }
    }

    @Override
    public String toString() {
        // Leaves out createTime, summary, keywords and isAnonymous; audioInfo prints through its
        // own toString, or as "null" when it is null.
        return "AudioArticleInfo{id=" + id + ", title='" + title + "', coverUrl='" + coverUrl
                + "', audioInfo=" + audioInfo + '}';
    }
}
