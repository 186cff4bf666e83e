// Stand-in for the UT analytics SDK: the log adapter installed with Logger.a; prints the SDK's
// messages to logcat.
package com.ut.mini.internal;

import android.util.Log;

public class LogAdapter {

    public void log(String tag, String message) {
        Log.i("UT." + tag, message);
    }
}
