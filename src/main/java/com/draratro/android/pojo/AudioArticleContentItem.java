package com.draratro.android.pojo;

import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.pojo.AudioDetailPlayable;

/**
 * 音频内容 (contentType 13; courses 14 extend it).
 */
public class AudioArticleContentItem extends ContentItem<AudioArticleInfo> {
    private AudioArticleInfo audioArticleInfo;
    /** built from the data when first asked for; the list keeps the one that plays */
    private transient AudioDetailPlayable playable;

    @Override
    public AudioArticleInfo getData() {
        return audioArticleInfo;
    }

    public void setData(AudioArticleInfo data) {
        this.audioArticleInfo = data;
        this.playable = null;
    }

    @Override
    public long createTime() {
        return audioArticleInfo != null ? audioArticleInfo.createTime : 0;
    }

    @Override
    public long postId() {
        return audioArticleInfo != null ? audioArticleInfo.id : 0;
    }

    @Override
    public String title() {
        return audioArticleInfo != null ? audioArticleInfo.title : null;
    }

    @Override
    public String shareTitle() {
        return title();
    }

    @Override
    public String shareImage() {
        return audioArticleInfo != null ? audioArticleInfo.coverUrl : null;
    }

    public AudioDetailPlayable getPlayable() {
        if (playable == null) {
            String voiceUrl = audioArticleInfo != null && audioArticleInfo.audioInfo != null ? audioArticleInfo.audioInfo.voiceUrl : null;
            playable = new AudioDetailPlayable(voiceUrl, title(), AudioDetail.audioName(contentType));
            playable.setAudioPostId(postId());
            playable.setAudioBizType(contentType);
            playable.setNickName(userInfo == null ? "" : userInfo.nickName);
            if (audioArticleInfo != null) {
                playable.setCoverUrl(audioArticleInfo.coverUrl);
                if (audioArticleInfo.audioInfo != null) {
                    playable.duration(audioArticleInfo.audioInfo.duration);
                }
            }
        }
        return playable;
    }

    public void setPlayable(AudioDetailPlayable playable) {
        this.playable = playable;
    }
}
