package com.draratro.android.log;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * App log, written to logcat under the tag "AppLogger".
 * The message is formatted with String.format only when args are given, so a plain message may
 * contain '%'.
 */
public class AppLogger {
    private static final String TAG = "AppLogger";

    private AppLogger() {
    }

    public static void debug(String msg, Object... args) {
        print(Log.DEBUG, TAG, msg, args);
    }

    public static void d(String msg, Object... args) {
        print(Log.DEBUG, TAG, msg, args);
    }

    public static void info(String msg, Object... args) {
        print(Log.INFO, TAG, msg, args);
    }

    public static void i(String msg, Object... args) {
        print(Log.INFO, TAG, msg, args);
    }

    public static void log(String msg, Object... args) {
        print(Log.INFO, TAG, msg, args);
    }

    public static void print(String msg, Object... args) {
        print(Log.INFO, TAG, msg, args);
    }

    public static void warn(String msg, Object... args) {
        print(Log.WARN, TAG, msg, args);
    }

    public static void error(String msg, Object... args) {
        print(Log.ERROR, TAG, msg, args);
    }

    public static void logError(String msg, Object... args) {
        print(Log.ERROR, TAG, msg, args);
    }

    static void print(int priority, String tag, String msg, Object... args) {
        Log.println(priority, tag, format(msg, args));
    }

    static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(Locale.US, msg, args);
        } catch (IllegalFormatException e) {
            // a message that is no format: keep it and the args as they are
            StringBuilder sb = new StringBuilder(msg);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }
}
