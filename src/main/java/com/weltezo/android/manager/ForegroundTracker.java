/*
 * Follows the app's foreground and background transitions reported by ActivityManager and passes
 * the current state to Messenger. It also sends an "app_launch" custom hit through UTAnalytics
 * whenever a foreground transition counts as a launch.
 */
package com.weltezo.android.manager;

import android.app.Activity;
import android.app.Application;

import com.weltezo.android.message.service.Messenger;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.manager.ActivityManager;
import com.ut.mini.UTAnalytics;
import com.ut.mini.internal.UTOriginalCustomHitBuilder;

import java.util.HashMap;

public class ForegroundTracker implements ActivityManager.ForegroundListener {

    private static ForegroundTracker instance;

    /**
     * Despite its name, it means "the next foreground transition is a launch". It starts true, so
     * the first foreground after process start is counted.
     */
    private boolean foreground = true;

    private ForegroundTracker() {
    }

    public static ForegroundTracker getInstance() {
        if (instance == null) {
            instance = new ForegroundTracker();
        }

        return instance;
    }

    /**
     * Must be called once, with the listener added after the application is registered, or no
     * callbacks arrive.
     */
    public void init(Application application) {
        ActivityManager.getInstance().register(application);
        ActivityManager.getInstance().addForegroundListener(this);
    }

    @Override
    public void onForeground(Activity activity) {
        // For example, the first onForeground sees true, sends the hit and clears the flag. A
        // later return from the background sees false and sends nothing.
        trackAppLaunch(foreground);
        foreground = false;
        Messenger.getInstance().setForeground(true);
    }

    @Override
    public void onBackground(Activity activity) {
        // Backgrounding while the activity is finishing, such as leaving by closing the last
        // screen, re-arms the flag so the next foreground counts as a new launch.
        if (activity != null && activity.isFinishing()) {
            foreground = true;
        }
        Messenger.getInstance().setForeground(false);
    }

    private void trackAppLaunch(boolean foreground) {
        if (foreground) {
            HashMap<String, String> map = new HashMap<>();
            // Event id 1012 on page "all_page", with empty extra arguments, carrying the shared
            // common properties set on the next line.
            UTOriginalCustomHitBuilder builder = new UTOriginalCustomHitBuilder("all_page", 1012, "app_launch", "", "", map);
            builder.setProperties(StatUtil.getCommonProperties());
            UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
        }
    }
}
