// Stand-in for the UC channel SDK: runs SDK work on the main thread.
package com.uc.channelsdk.base.thread;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtil {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private HandlerUtil() {
    }

    public static void post(Runnable task) {
        sMainHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        sMainHandler.postDelayed(task, delayMillis);
    }

    public static void removeCallbacks(Runnable task) {
        if (task != null) {
            sMainHandler.removeCallbacks(task);
        }
    }
}
