/*
 * Holds an audio-article draft: the shared draft fields plus the local recording, its uploaded
 * url, size, duration and cover, marked with bizType 13.
 */
package com.draratro.android.edit.pojo;

/**
 * @desc 音频文章草稿
 */
public class AudioArticleDraftInfo extends BaseArticleDraftInfo<AudioArticleDraftInfo.Data> {

    /**
     * 13 must match the label registered for AudioArticleDraftInfo in
     * BaseArticleDraftInfo.JsonAdapterFactory.
     */
    public AudioArticleDraftInfo(Long draftId) {
        super(draftId);
        // Assigned after super(draftId), so it replaces any value the base constructor set and the
        // stored JSON carries 13.
        bizType = 13;
    }

    public static class Data extends BaseDraftData {

        /**
         * 本地录音文件
         */
        public String audioPath;

        /**
         * 上传后的地址
         */
        public String audioUrl;

        /**
         * Stays 0 until set, as in a draft created without a recording.
         */
        public long audioSize;

        public long audioDuration;

        public String coverUrl;

        @Override
        public String toString() {
            // Prints every field of the data, the shared title, tags and anonymous flag included.
            return "Data{" +
                    "title='" + title + '\'' +
                    ", audioPath='" + audioPath + '\'' +
                    ", audioUrl='" + audioUrl + '\'' +
                    ", audioSize=" + audioSize +
                    ", audioDuration=" + audioDuration +
                    ", coverUrl='" + coverUrl + '\'' +
                    ", tags=" + tags +
                    ", isAnonymous=" + isAnonymous +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Unlike the long-article draft, this toString includes bizType.
        return "AudioArticleDraftInfo{" +
                "draftId=" + draftId +
                ", data=" + data +
                ", bizType=" + bizType +
                '}';
    }
}
