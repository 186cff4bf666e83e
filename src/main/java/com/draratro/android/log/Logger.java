package com.draratro.android.log;

import android.util.Log;

/**
 * Module log, written to logcat under the tag "Logger" (same form as {@link AppLogger}).
 */
public class Logger {
    private static final String TAG = "Logger";

    private Logger() {
    }

    public static void debug(String msg, Object... args) {
        AppLogger.print(Log.DEBUG, TAG, msg, args);
    }

    public static void d(String msg, Object... args) {
        AppLogger.print(Log.DEBUG, TAG, msg, args);
    }

    public static void error(String msg, Object... args) {
        AppLogger.print(Log.ERROR, TAG, msg, args);
    }
}
