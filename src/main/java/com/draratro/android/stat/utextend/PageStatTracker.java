/*
 * Measures how long each attached activity stays in the foreground. attach records an activity
 * with a zero start and, on the first call, registers one lifecycle callback on the application.
 * Resume stores the current elapsedRealtime for attached activities. Pause turns the stored start
 * into a duration, resets it to zero and sends it, and destroy forgets the activity. Map access
 * happens under the tracker's lock, while the event itself is sent after the lock is released.
 */
package com.draratro.android.stat.utextend;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.draratro.android.stat.StatUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stay time of attached pages: each time an attached activity leaves the foreground a page event
 * "page_stay" with the visible time (ms) is sent.
 */
public class PageStatTracker {

    /**
     * The holder class creates the single instance lazily, the first time getInstance touches it.
     */
    private static class Holder {
        private static final PageStatTracker INSTANCE = new PageStatTracker();
    }

    /** attached activities → time they were resumed (0 while paused) */
    private final Map<Activity, Long> mResumeTimes = new WeakHashMap<>();
    /**
     * Set from the first attached activity; a non-null value marks that the callbacks are already
     * registered.
     */
    private Application mApplication;

    public static PageStatTracker getInstance() {
        return Holder.INSTANCE;
    }

    private PageStatTracker() {
    }

    public synchronized void attach(Activity activity) {
        if (activity == null) {
            return;
        }
        if (mApplication == null) {
            mApplication = activity.getApplication();
            mApplication.registerActivityLifecycleCallbacks(mCallbacks);
        }
        // Attaching again resets the start to zero, so a pause that comes before the next resume
        // sends nothing.
        mResumeTimes.put(activity, 0L);
    }

    private final Application.ActivityLifecycleCallbacks mCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (PageStatTracker.this) {
                // Activities that were never attached are ignored here and in pause.
                if (mResumeTimes.containsKey(activity)) {
                    mResumeTimes.put(activity, SystemClock.elapsedRealtime());
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            long start;
            synchronized (PageStatTracker.this) {
                Long resumed = mResumeTimes.get(activity);
                if (resumed == null || resumed == 0L) {
                    return;
                }
                start = resumed;
                // Zeroing the start makes a second pause without a resume a no-op. For example, an
                // activity resumed at 10000 ms and paused at 13500 ms sends a duration of 3500.
                mResumeTimes.put(activity, 0L);
            }
            StatUtil.pageShow(StatUtil.getPageName(activity), "page_stay")
                    .put("duration", SystemClock.elapsedRealtime() - start)
                    .send();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (PageStatTracker.this) {
                mResumeTimes.remove(activity);
            }
        }
    };
}
