package com.au.utils.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Core of the com.au helpers: the main-thread handler they post UI work to.
 */
public final class UtilsCore {

    private static volatile Handler sMainHandler;

    private UtilsCore() {
    }

    /**
     * Creates the main-thread handler up front; later calls keep the first one.
     */
    public static void init() {
        getMainHandler();
    }

    public static Handler getMainHandler() {
        if (sMainHandler == null) {
            synchronized (UtilsCore.class) {
                if (sMainHandler == null) {
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sMainHandler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs now when already on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }
}
