package com.draratro.android.download.engine;

import com.draratro.android.download.DownloadTask;

/**
 * Decides when the download tasks handed to it run.
 */
public interface DownloadEngine {
    void startTask(DownloadTask downloadTask);

    void pauseTask(DownloadTask downloadTask);

    void stopTask(DownloadTask downloadTask);
}
