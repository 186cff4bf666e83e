// Stand-in for the UT analytics SDK (com.ut.mini), not served by any registry: keeps the
// application callbacks and hands hits to the default tracker, which logs them to logcat.
package com.ut.mini;

import android.app.Application;

import com.alibaba.analytics.utils.Logger;

public class UTAnalytics {

    private static final UTAnalytics sInstance = new UTAnalytics();

    private final UTTracker mDefaultTracker = new UTTracker();
    private IUTApplication mUTApplication;

    public static UTAnalytics getInstance() {
        return sInstance;
    }

    /**
     * Remembers the app's callbacks; version and channel are read from them for every hit.
     */
    public void setAppApplicationInstance(Application application, IUTApplication utApplication) {
        mUTApplication = utApplication;
        Logger.log("UTAnalytics", "init version=" + utApplication.getUTAppVersion()
                + " channel=" + utApplication.getUTChannel());
    }

    public UTTracker getDefaultTracker() {
        return mDefaultTracker;
    }

    IUTApplication getUTApplication() {
        return mUTApplication;
    }
}
