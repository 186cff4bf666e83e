/*
 * Download engine that runs queued tasks only while the app is in the background. Moving to the
 * background starts it and drains the queue, and returning to the foreground stops it.
 */
package com.draratro.android.download.glide;

import androidx.annotation.MainThread;

import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.ForegroundDetector;
import com.draratro.android.log.AppLogger;

class BackgroundDownloadEngine extends AbstractDownloadEngine {

    public BackgroundDownloadEngine(ForegroundDetector foregroundDetector) {
        super(foregroundDetector);
    }

    @Override
    public void onAppForeground() {
        // background control foreground
        onStop();
    }

    @Override
    public void onAppBackground() {
        onStart();
        drainQueue();
    }

    @Override
    @MainThread
    public void startTask(DownloadTask downloadTask) {
        // The cast throws ClassCastException for any task that is not a GlideDownloadTask, and a
        // task refused by canStartTask is dropped without logging.
        if(!canStartTask((GlideDownloadTask) downloadTask)) {
            return;
        }

        // In the foreground the task is only logged; it waits until onAppBackground drains the
        // queue.
        if(isAppForeground()) {
            AppLogger.info("等去--后--台再继续下载任务:" + downloadTask.toString());
        } else {
            AppLogger.info("发起后台下载任务:" + downloadTask.toString());
            drainQueue();
        }
    }

    @Override
    public void pauseTask(DownloadTask downloadTask) {

    }

    @Override
    public void stopTask(DownloadTask downloadTask) {

    }
}
