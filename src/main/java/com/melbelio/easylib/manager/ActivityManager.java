/*
 * Singleton that tracks the app's activities through ActivityLifecycleCallbacks once register is
 * called with the Application. Created activities are appended and destroyed ones removed, so the
 * end of the list is the most recently created live activity, which getTopActivity, finishActivity
 * and finishAll rely on. A count of started activities drives foreground state: a start from zero
 * or below notifies listeners of onForeground, and a stop that brings the count to zero or below
 * notifies onBackground.
 */
package com.melbelio.easylib.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * 管理所有的activity，该类是单例
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {
    private List<Activity> activities = new ArrayList<>();
    private final List<ForegroundListener> foregroundListeners = new ArrayList<>();
    /**
     * Example: A starts (0 to 1, onForeground), B starts (1 to 2), A stops (2 to 1, no call), B
     * stops (1 to 0, onBackground).
     */
    private int startedCount = 0;

    private static volatile ActivityManager instance = null;

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        // Double-checked locking; the volatile field makes other threads see the instance only
        // after it is fully constructed.
        if (instance == null) {
            synchronized (ActivityManager.class) {
                if (instance == null) {
                    instance = new ActivityManager();
                }
            }
        }
        return instance;
    }

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d("ActivityManager", "onActivityCreated: " + activity);
        addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("ActivityManager", "onActivityStarted: " + activity);
        if (startedCount <= 0) {
            synchronized (foregroundListeners) {
                // Listeners are called from the most recently added back to the first, while
                // holding the list lock, so an addForegroundListener from another thread waits
                // until they finish.
                for (int i = foregroundListeners.size() - 1; i >= 0; i--) {
                    foregroundListeners.get(i).onForeground(activity);
                }
            }
        }
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("ActivityManager", "onActivityResumed: " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("ActivityManager", "onActivityPaused: " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("ActivityManager", "onActivityStopped: " + activity);
        startedCount--;
        if (startedCount <= 0) {
            synchronized (foregroundListeners) {
                for (int i = foregroundListeners.size() - 1; i >= 0; i--) {
                    foregroundListeners.get(i).onBackground(activity);
                }
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("ActivityManager", "onActivityDestroyed: " + activity);
        removeActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    private void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 移除指定的activity
     */
    private void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有的activity
     */
    public void finishAll() {
        if (activities.isEmpty()) {
            return;
        }

        //从后面开始finish
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).finish();
        }
        // The list is emptied at once, so the later onActivityDestroyed removals for these
        // activities find nothing.
        activities.clear();
    }

    /**
     * 判断当前的任务栈里面是否只有一个activity
     */
    public boolean isSingleActivity() {
        // Also true when no activity is tracked.
        return activities.size() <= 1;
    }

    /**
     * 获取当前的activity，可以用来判断当前的页面
     */
    public Activity getTopActivity() {
        // Null when no activity is tracked.
        if (activities.size() == 0) {
            return null;
        }
        return activities.get(activities.size() - 1);
    }

    /**
     * 判断当前的程序是否在前台
     */
    public boolean isForeground() {
        return startedCount > 0;
    }

    public void finishActivity(@NonNull Class<? extends Activity> cls) {
        // The iterator starts past the end and walks backwards, so only the most recently created
        // activity of exactly that class is finished and removed; subclasses do not match.
        ListIterator<Activity> iterator = activities.listIterator(activities.size());
        while (iterator.hasPrevious()) {
            Activity activity = iterator.previous();
            if (activity.getClass().equals(cls)) {
                activity.finish();
                iterator.remove();
                break;
            }
        }
    }

    public List<Activity> getActivities() {
        // Returns the tracking list itself, so changes made by the caller change what this manager
        // tracks.
        return activities;
    }

    public void addForegroundListener(ForegroundListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (foregroundListeners) {
            // A listener already present is not added again, so it is notified once per
            // transition.
            if (foregroundListeners.contains(listener)) {
                return;
            }
            foregroundListeners.add(listener);
        }
    }

    public interface ForegroundListener {
        void onForeground(Activity activity);

        void onBackground(Activity activity);
    }
}
