package com.au.play.exo.view;

/**
 * Events of an {@link ExoVideoView}, on the main thread.
 */
public interface ExoVideoCallback {
    /** the video set by setVideoPath is ready to show its first frame */
    void onPrepared();
}
