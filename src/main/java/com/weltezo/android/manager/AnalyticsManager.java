/*
 * Sets up the UT analytics SDK for the app. First it makes a few static setup calls, then it
 * registers the Application with UTAnalytics through an anonymous IUTApplication. The SDK queries
 * that object for the app version, channel, request signing and crash and logging switches. The
 * callbacks read the application context captured at the start of init.
 */
package com.weltezo.android.manager;

import android.app.Application;
import android.content.Context;

import com.alibaba.analytics.utils.Logger;
import com.weltezo.android.util.AppInfo;
import com.weltezo.android.util.ChannelUtils;
import com.draratro.android.log.AppLogger;
import com.ut.mini.IUTApplication;
import com.ut.mini.UTAnalytics;
import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.core.sign.UTSecurityThridRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;
import com.ut.mini.internal.LogAdapter;

public class AnalyticsManager {

    private static AnalyticsManager instance;

    /**
     * Creates the instance lazily, checking a second time inside the class lock after the first
     * unsynchronized check.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    private AnalyticsManager() {

    }

    public void init(Application application) {

        AppLogger.info("init");
        // Captured by the anonymous callbacks below, so version lookups use the application
        // context and not whatever the SDK passes around.
        final Context context = application.getApplicationContext();

        Logger.a(new LogAdapter());
        com.alibaba.analytics.a.a.c.a().b();
        com.alibaba.mtl.appmonitor.a.a();

        UTAnalytics.getInstance().setAppApplicationInstance(application, new IUTApplication() {

            @Override
            public String getUTAppVersion() {
                // Reports the package version name, the same value CrashReporter sends, so
                // analytics and crash data line up by version.
                return AppInfo.getVersionName(context);
            }

            @Override
            public String getUTChannel() {
                return ChannelUtils.getMarket();
            }

            @Override
            public IUTRequestAuthentication getUTRequestAuthInstance() {
                // The signing object is built from AppKeys.APP_KEY, so debug and release builds
                // sign requests with different keys.
                return new UTSecurityThridRequestAuthentication(AppKeys.APP_KEY, "");
            }

            @Override
            public IUTCrashCaughtListner getUTCrashCraughtListener() {
                // No crash listener is supplied, although the crash handler stays enabled below.
                return null;
            }

            @Override
            public boolean isAliyunOsSystem() {
                return false;
            }

            @Override
            public boolean isUTCrashHandlerDisable() {
                // Returning false leaves the SDK's own crash handler switched on.
                return false;
            }

            @Override
            public boolean isUTLogEnable() {
                // SDK logging is switched off in every build type.
                return false;
            }
        });
    }
}
