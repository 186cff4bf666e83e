package com.au.utils.check;

import android.content.Context;

/**
 * Check settings: the log tag failed checks are reported under (the app's package name once
 * {@link #init(Context)} has run).
 */
public final class CheckConfig {

    private static volatile String sLogTag = "Preconditions";

    private CheckConfig() {
    }

    public static void init(Context context) {
        sLogTag = context.getApplicationContext().getPackageName() + ".check";
    }

    static String getLogTag() {
        return sLogTag;
    }
}
