package com.draratro.android.download.glide;

/**
 * Hears every read of a progress-tracked response body.
 */
public interface ProgressTracker {
    void onRead();
}
