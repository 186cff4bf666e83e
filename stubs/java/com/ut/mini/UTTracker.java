// Stand-in for the UT analytics tracker: hits and page events are written to logcat, nothing is
// uploaded.
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.analytics.utils.Logger;

public class UTTracker {

    /**
     * Logs one hit, stamped with the app version and channel the application reported.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> log = new HashMap<>(hit);
        IUTApplication app = UTAnalytics.getInstance().getUTApplication();
        if (app != null) {
            log.put("_appVersion", app.getUTAppVersion());
            log.put("_channel", app.getUTChannel());
        }
        Logger.log("UTTracker", "hit " + log);
    }

    public void pageDisAppear(Object page) {
        Logger.log("UTTracker", "page disappear " + (page == null ? null : page.getClass().getName()));
    }
}
