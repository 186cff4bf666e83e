package com.draratro.android.download;

import com.draratro.android.log.AppLogger;

/**
 * Callback of one download, on the main thread; the base logs. Progress is in percent (0..100).
 */
public class DownloadCallback {

    public void onTaskProgress(DownloadTask task, float progress) {
    }

    public void onTaskSuccess(DownloadTask task) {
        AppLogger.info("download success: %s -> %s", task.getUrl(), task.getFilePath());
    }

    public void onTaskFailed(DownloadTask task, Throwable throwable) {
        AppLogger.error("download failed: %s, %s", task.getUrl(), throwable);
    }
}
