package com.melbelio.easylib.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;

/**
 * Tells whether a context's screen is still alive, for work that arrives after a delay.
 */
public final class LifecycleTracker {

    private static WeakReference<Activity> sLastStartedActivity = new WeakReference<>(null);

    private LifecycleTracker() {
    }

    public static void onActivityStarted(Activity activity) {
        sLastStartedActivity = new WeakReference<>(activity);
    }

    /**
     * An activity (or a context wrapping one) is alive until it finishes or is destroyed. Any
     * other context is alive while the last started activity is.
     */
    public static boolean isAlive(Context context) {
        if (context == null) {
            return false;
        }
        Activity activity = findActivity(context);
        if (activity == null) {
            activity = sLastStartedActivity.get();
        }
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
