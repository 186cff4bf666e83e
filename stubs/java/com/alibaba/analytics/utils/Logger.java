// Stand-in for the UT analytics logger (com.alibaba.analytics.utils.Logger): a(LogAdapter)
// installs the adapter every analytics message goes through; without one they go to logcat.
package com.alibaba.analytics.utils;

import android.util.Log;

import com.ut.mini.internal.LogAdapter;

public class Logger {

    private static volatile LogAdapter sAdapter;

    public static void a(LogAdapter adapter) {
        sAdapter = adapter;
    }

    public static void log(String tag, String message) {
        LogAdapter adapter = sAdapter;
        if (adapter != null) {
            adapter.log(tag, message);
        } else {
            Log.i("UT." + tag, message);
        }
    }
}
