/*
 * Carries what the player needs to play one audio and report on it: the url, display texts and the
 * owning post. The player writes playing state, progress and duration back through the IPlayable
 * setters. Identity comes from post id and biz type when a post id is set, and from the url
 * otherwise, both in playId and in sameAudio.
 */
package com.draratro.android.audio.pojo;

import com.draratro.android.player.IPlayable;

/**
 * An audio post (bizType 13 / 14) or an article's dub (bizType 7) as the global player plays it.
 * Post id and biz type say which page the float view reopens.
 */
public class AudioDetailPlayable implements IPlayable {
    private final String url;
    private final String title;
    private final String name;
    private String nickName;
    private String coverUrl;
    private long audioPostId;
    private int audioBizType;

    /**
     * Set by the player through playing(boolean); reset clears it together with progress.
     */
    private boolean playing;
    /**
     * Percent, 0..100.
     */
    private double progress;
    /**
     * ms
     */
    private long duration;

    /**
     * @param name stat name of the playback, see {@link AudioDetail#audioName(int)}
     */
    public AudioDetailPlayable(String url, String title, String name) {
        this.url = url;
        this.title = title;
        this.name = name;
    }

    /**
     * Same post of the same type; two nulls are not the same audio.
     */
    public static boolean sameAudio(AudioDetailPlayable a, AudioDetailPlayable b) {
        if (a == null || b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        // With no post id (0 or less), two playables match only on equal biz type and equal
        // non-null urls. For example, both with post id 0, biz type 7 and the same url match,
        // while two with null urls do not.
        return a.audioPostId == b.audioPostId && a.audioBizType == b.audioBizType
                && (a.audioPostId > 0 || (a.url != null && a.url.equals(b.url)));
    }

    @Override
    public Object playId() {
        // Biz type 7 and post 42 give "7_42". With post id 0 the url itself is the id, and it may
        // be null.
        return audioPostId > 0 ? audioBizType + "_" + audioPostId : url;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public boolean playing() {
        return playing;
    }

    @Override
    public void playing(boolean playing) {
        this.playing = playing;
    }

    @Override
    public double progress() {
        return progress;
    }

    @Override
    public void progress(double progress) {
        this.progress = progress;
    }

    @Override
    public long duration() {
        return duration;
    }

    @Override
    public void duration(long duration) {
        this.duration = duration;
    }

    @Override
    public void reset() {
        // Duration survives a reset; only the playing state and the progress go back to the start.
        playing = false;
        progress = 0;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public long getAudioPostId() {
        return audioPostId;
    }

    public void setAudioPostId(long audioPostId) {
        this.audioPostId = audioPostId;
    }

    public int getAudioBizType() {
        return audioBizType;
    }

    public void setAudioBizType(int audioBizType) {
        this.audioBizType = audioBizType;
    }

    /**
     * Takes post id, biz type and duration from the detail.
     */
    public void setAudioDetail(AudioDetail audioDetail) {
        // A null detail changes nothing. A detail without audio info sets the post id and biz type
        // but keeps the earlier duration.
        if (audioDetail != null) {
            audioPostId = audioDetail.id;
            audioBizType = audioDetail.bizType;
            if (audioDetail.audioInfo != null) {
                duration = audioDetail.audioInfo.duration;
            }
        }
    }

    @Override
    public String toString() {
        return "AudioDetailPlayable{" + audioBizType + "_" + audioPostId + ", " + url + "}";
    }
}
