package com.draratro.android.download;

/**
 * Events of one download, on the main thread. Progress is in percent (0..100).
 */
public interface DownloadListener {
    default void onTaskStart(DownloadTask task) {
    }

    void onTaskSuccess(DownloadTask task);

    default void onTaskStop(DownloadTask task) {
    }

    default void onTaskPaused(DownloadTask task) {
    }

    void onProgress(DownloadTask task, float progress);

    void onTaskFailed(DownloadTask task, Throwable e);
}
