package com.weltezo.android.shuoshuo.player;

/**
 * What the play notification's buttons drive.
 */
public interface IPlayController {
    boolean isPlaying();

    void play();

    void pause();

    /**
     * Closes the notification and stops playing.
     */
    void cancel();

    void next();

    boolean hasNext();

    boolean hasPrev();

    void prev();
}
