/*
 * Holds process-wide static state: the application and its context, a main-thread Handler, channel
 * strings and an InitConfigData. init must run before any posting helper, since each one
 * dereferences mainHandler. The IfActivityAlive and IfViewAttached helpers send a null activity,
 * view or runnable to Preconditions.check(false) and post nothing. Otherwise they defer the work
 * to the main thread and check the activity or view only when the message runs.
 */
package com.draratro.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.au.utils.check.Preconditions;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.util.ToastUtils;
import com.melbelio.easylib.functions.CheckCondition;

public class AppContext {

    private static Context      context;
    private static Application  application;
    private static Handler      mainHandler;
    private static String       channel;
    private static String       channelMatchInfo;

    /**
     * Starts as an empty instance, so getInitConfig returns a non-null value until setInitConfig
     * replaces it.
     */
    private static InitConfigData initConfig = new InitConfigData();

    public static void init(Application application) {
        AppContext.context = application.getApplicationContext();
        AppContext.application = application;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void setChannel(String cnl) {
        channel = cnl;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Same as getContext; many callers use these names.
     */
    public static Context get() {
        return context;
    }

    public static Context getInstance() {
        return context;
    }

    /**
     * True once init has run.
     */
    public static boolean isInitialized() {
        return context != null;
    }

    public static Application getApplication() {
        return application;
    }

    public static boolean isDebug() {
        // Compares two constant strings, so this always returns false and isRelease always returns
        // true.
        return "release".equals("debug");
    }

    public static boolean isRelease() {
        return "release".equals("release");
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }


    public static void post(Runnable run) {
        mainHandler.post(run);
    }

    public static void postDelayed(Runnable run, long delay) {
        mainHandler.postDelayed(run, delay);
    }

    public static void postIfActivityAlive(Activity activity, Runnable runnable) {

        if (activity != null && runnable != null) {
            mainHandler.post(() -> runIfActivityAlive2(activity, runnable));
            return;
        }
        // Reached only when activity or runnable is null; nothing is posted in that case.
        Preconditions.check(false);
    }

    private static void runIfActivityAlive2(Activity activity, Runnable runnable) {
        // isFinishing is checked when the message runs, not when it was posted. An activity that
        // finishes in between skips the runnable.
        if (!activity.isFinishing()) {
            runnable.run();
        }
    }

    public static void postIfViewAttached(View view, Runnable runnable) {
        if (view != null && runnable != null) {
            mainHandler.post(() -> runIfViewAttached2(view, runnable));
            return;
        }
        Preconditions.check(false);
    }

    private static void runIfViewAttached2(View view, Runnable runnable) {
        // A view that is detached when the message runs skips the runnable, and nothing retries
        // it.
        if (view.isAttachedToWindow()) {
            runnable.run();
        }
    }

    public static void postDelayedIfActivityAlive(Activity activity, Runnable runnable, long delay) {

        if (activity != null && runnable != null) {
            mainHandler.postDelayed(() -> runIfActivityAlive(activity, runnable), delay);
            return;
        }
        Preconditions.check(false);
    }

    private static void runIfActivityAlive(Activity activity, Runnable runnable) {
        if (!activity.isFinishing()) {
            runnable.run();
        }
    }

    public static void postDelayedIfViewAttached(View view, Runnable runnable, long delay) {

        if (view != null && runnable != null) {
            mainHandler.postDelayed(() -> runIfViewAttached(view, runnable), delay);
            return;
        }
        Preconditions.check(false);
    }

    private static void runIfViewAttached(View view, Runnable runnable) {
        if (view.isAttachedToWindow()) {
            runnable.run();
        }
    }

    /**
     * Handler removal matches by instance, so this cancels only runnables passed directly to post
     * or postDelayed. The alive and attached helpers post a wrapping lambda that this cannot
     * reach.
     */
    public static void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public static InitConfigData getInitConfig() {
        return initConfig;
    }

    public static void setInitConfig(InitConfigData initConfig) {
        AppContext.initConfig = initConfig;
    }

    /**
     * Description of the last channel match result.
     */
    public static void setChannelMatchInfo(String info) {
        channelMatchInfo = info;
    }

    public static void toastIfConditionMet(CheckCondition condition, String toast) {
        // Because isDebug returns false, the condition is never evaluated and no toast is shown.
        if (isDebug()) {
            if (condition.isConditionMet()) {
                ToastUtils.showShort(toast);
            }
        }
    }
}
