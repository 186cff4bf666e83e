package com.draratro.android.player;

/**
 * Where a playback stands: progress in percent (0..100) of a duration in ms.
 */
public interface PlaybackState {
    double progress();

    long duration();
}
