package com.draratro.android.download.glide;

import com.draratro.android.download.DownloadTask;
import com.draratro.android.download.ForegroundDetector;
import com.draratro.android.download.engine.DownloadEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine that queues its tasks and runs them (drainQueue) only while it is started; subclasses
 * start and stop it as the app goes to the foreground or background. Without a detector the app
 * counts as in the foreground.
 */
abstract class AbstractDownloadEngine implements DownloadEngine, ForegroundDetector.Listener {
    private final ForegroundDetector mForegroundDetector;
    private final List<GlideDownloadTask> mQueue = new ArrayList<>();
    private boolean mStarted;

    AbstractDownloadEngine(ForegroundDetector foregroundDetector) {
        mForegroundDetector = foregroundDetector;
        if (foregroundDetector != null) {
            foregroundDetector.addListener(this);
        }
    }

    protected boolean isAppForeground() {
        return mForegroundDetector == null || mForegroundDetector.isAppForeground();
    }

    /**
     * Queues the task; false when it is already queued or running.
     */
    protected synchronized boolean canStartTask(GlideDownloadTask task) {
        if (task == null || task.isStarted() || mQueue.contains(task)) {
            return false;
        }
        mQueue.add(task);
        return true;
    }

    protected synchronized void onStart() {
        mStarted = true;
    }

    protected synchronized void onStop() {
        mStarted = false;
    }

    /**
     * Starts every queued task when the engine is started; without a detector there is no app
     * state to wait for.
     */
    protected synchronized void drainQueue() {
        if (!mStarted && mForegroundDetector != null) {
            return;
        }
        List<GlideDownloadTask> tasks = new ArrayList<>(mQueue);
        mQueue.clear();
        for (DownloadTask task : tasks) {
            task.start();
        }
    }
}
