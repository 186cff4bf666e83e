/*
 * Registers, once per process, an activity lifecycle callback that clears an activity's exposure
 * containers when the activity is destroyed; all other lifecycle events are ignored.
 */
package com.draratro.android.stat.utextend;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * UT 扩展初始化：页面销毁时清掉它的曝光容器。init 可多次调用，只注册一次。
 */
public class UtExtendManager {

    private static class Holder {
        private static final UtExtendManager INSTANCE = new UtExtendManager();
    }

    /**
     * Read and written only inside the synchronized init, and set only after an Application
     * context was found.
     */
    private boolean mInitialized;

    public static UtExtendManager getInstance() {
        return Holder.INSTANCE;
    }

    private UtExtendManager() {
    }

    public synchronized void init(Context context) {
        if (mInitialized || context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // If the application context is not an Application, the manager stays uninitialized, so a
        // later call with another context can still succeed.
        if (!(appContext instanceof Application)) {
            return;
        }
        mInitialized = true;
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // clear also stops exposure watching on each of the activity's containers.
                UtExposureManager.getInstance().clear(activity);
            }
        });
    }
}
