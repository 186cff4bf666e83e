package com.draratro.android.download.glide;

/**
 * Download progress of one image url (see {@link ProgressManager}); percentage 0..100, on the
 * main thread.
 */
public interface OkProgressListener {
    void update(long bytesRead, long contentLength, float percentage, boolean done);
}
