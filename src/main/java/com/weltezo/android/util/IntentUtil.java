package com.weltezo.android.util;

import android.content.Context;
import android.content.Intent;

/**
 * Intents to the app itself.
 */
public class IntentUtil {

    /**
     * Starts the app as the launcher icon would; a running task is brought to front.
     */
    public static void launchApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }
}
