// Stand-in for the UC channel SDK: follows the activity in front so the "back to the source app"
// button (BackViewManager) lives in its window: shown again on resume, taken off on pause.
package com.uc.channelsdk.activation.backbutton;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final BackViewManager mManager;

    public ActivityLifecycleTracker(BackViewManager manager) {
        mManager = manager;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mManager.windowRef = new WeakReference<>(activity.getWindowManager());
        if (mManager.backView != null) {
            mManager.showView(mManager.backView);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        WindowManager windowManager = mManager.windowRef == null ? null : mManager.windowRef.get();
        if (windowManager != null && mManager.backView != null && mManager.backView.getParent() != null) {
            try {
                windowManager.removeViewImmediate(mManager.backView);
            } catch (RuntimeException ignored) {
                // The view was already gone with its window.
            }
        }
        mManager.windowRef = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
