/*
 * Mirror of BackgroundDownloadEngine: it runs queued tasks only while the app is in the
 * foreground. It starts and drains on onAppForeground and stops on onAppBackground.
 */
package com.draratro.android.download.glide;

import androidx.annotation.MainThread;

import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.ForegroundDetector;
import com.draratro.android.log.AppLogger;

class ForegroundDownloadEngine extends AbstractDownloadEngine {
    public ForegroundDownloadEngine(ForegroundDetector foregroundDetector) {
        super(foregroundDetector);
    }

    @Override
    public void onAppForeground() {
        // foreground control background
        onStart();
        drainQueue();
    }

    @Override
    public void onAppBackground() {
        onStop();
    }

    @MainThread
    @Override
    public void startTask(DownloadTask downloadTask) {
        // The cast throws ClassCastException for any task that is not a GlideDownloadTask, and a
        // task refused by canStartTask is dropped without logging.
        if(!canStartTask((GlideDownloadTask) downloadTask)) {
            return;
        }

        // In the background the task is only logged; it waits until onAppForeground drains the
        // queue.
        if(isAppForeground()) {
            AppLogger.info("发起前台下载任务:" + downloadTask.toString());
            drainQueue();
        } else {
            AppLogger.info("等回--前--台再继续下载任务:"+ downloadTask.toString());
        }
    }

    @Override
    public void pauseTask(DownloadTask downloadTask) {

    }

    @Override
    public void stopTask(DownloadTask downloadTask) {

    }
}
