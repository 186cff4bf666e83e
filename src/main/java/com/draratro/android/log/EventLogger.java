package com.draratro.android.log;

import android.util.Log;

/**
 * Log of page events (js calls and the like), written to logcat under the tag "EventLogger".
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void d(String msg, Object... args) {
        AppLogger.print(Log.DEBUG, TAG, msg, args);
    }

    public static void w(String msg, Object... args) {
        AppLogger.print(Log.WARN, TAG, msg, args);
    }
}
