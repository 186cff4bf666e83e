/*
 * Download engine whose startTask checks the task with the inherited canStart rule and, if it is
 * allowed, logs it and calls dispatchTask at once. Stop, pause and the foreground and background
 * callbacks have empty bodies here.
 */
package com.draratro.android.download.glide;

import androidx.annotation.MainThread;

import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.ForegroundDetector;
import com.draratro.android.log.AppLogger;

/**
 * 前台配置，有新任务进来就立刻启动下载
 */
class ForegroundTaskController extends BaseDownloadEngine {

    public ForegroundTaskController(ForegroundDetector detector) {
        super(detector);
    }

    @Override
    @MainThread
    public void startTask(DownloadTask downloadTask) {
        // The cast throws ClassCastException if any DownloadTask other than a GlideDownloadTask
        // arrives.
        if (!canStart((GlideDownloadTask) downloadTask)) {
            return;
        }

        AppLogger.debug("发起下载任务:" + downloadTask.toString());

        dispatchTask();
    }

    @Override
    public void stopTask(DownloadTask downloadTask) {

    }

    @Override
    public void pauseTask(DownloadTask downloadTask) {

    }

    @Override
    public void onAppForeground() {

    }

    @Override
    public void onAppBackground() {

    }
}
