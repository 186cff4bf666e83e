package com.draratro.android.player;

/**
 * Something {@link PlayModel} can play: an id and url for the player, its playing state and
 * progress, and the texts the notification and float view show.
 */
public interface IPlayable extends PlaybackState {
    Object playId();

    String url();

    boolean playing();

    void playing(boolean playing);

    void progress(double progress);

    void duration(long duration);

    /**
     * Back to not playing, no progress.
     */
    void reset();

    /**
     * Stat name of the playback ("" sends no stat).
     */
    String name();

    String getTitle();

    String getNickName();

    String getCoverUrl();
}
