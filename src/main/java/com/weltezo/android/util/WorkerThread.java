/*
 * Runs posted tasks one at a time, in order, on a single background looper thread started by the
 * constructor. quit stops the thread after the tasks already due.
 */
package com.weltezo.android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class WorkerThread {
    private HandlerThread thread;
    private Handler handler;

    public WorkerThread(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void post(Runnable r) {
        handler.post(() -> runSafely(r));
    }

    /**
     * Catches Exception so that one failing task does not end the looper; Errors still escape.
     */
    private static void runSafely(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void quit() {
        if (thread != null) thread.quitSafely();
    }

    public Looper getLooper() {
        return thread.getLooper();
    }
}
