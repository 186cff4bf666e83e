package com.draratro.android.download.glide;

import com.draratro.android.download.ForegroundDetector;
import com.draratro.android.download.engine.DownloadEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine that runs its tasks at once whatever the app state (keep-alive downloads).
 */
abstract class BaseDownloadEngine implements DownloadEngine, ForegroundDetector.Listener {
    private final List<GlideDownloadTask> mPending = new ArrayList<>();

    BaseDownloadEngine(ForegroundDetector foregroundDetector) {
        if (foregroundDetector != null) {
            foregroundDetector.addListener(this);
        }
    }

    /**
     * Takes the task for the next dispatch; false when it is already taken or running.
     */
    protected synchronized boolean canStart(GlideDownloadTask task) {
        if (task == null || task.isStarted() || mPending.contains(task)) {
            return false;
        }
        mPending.add(task);
        return true;
    }

    protected synchronized void dispatchTask() {
        List<GlideDownloadTask> tasks = new ArrayList<>(mPending);
        mPending.clear();
        for (GlideDownloadTask task : tasks) {
            task.start();
        }
    }
}
