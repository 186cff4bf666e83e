// Stand-in for UC's library logger (cn.uc.android.library.log, not served): writes to logcat.
package cn.uc.android.library.log;

import android.util.Log;

public final class LibLogger {

    private static final String TAG = "LibLogger";

    private LibLogger() {
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
