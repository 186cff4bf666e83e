package cn.uc.android.lib.log;

import android.util.Log;

import java.util.Locale;

/**
 * printf-style logging for the library code.
 */
public final class Logger {

    private static final String TAG = "UCLib";

    private Logger() {
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // A message without arguments is logged as it is, so a stray '%' cannot break it.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }
}
