/*
 * Gives every Application.ActivityLifecycleCallbacks method an empty default body. An implementer
 * can then override only the callbacks it needs instead of stubbing all seven.
 */
package com.gallavik.pin.lib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public interface DefaultActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
    @Override
    default void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    default void onActivityStarted(Activity activity) {

    }

    @Override
    default void onActivityResumed(Activity activity) {

    }

    @Override
    default void onActivityPaused(Activity activity) {

    }

    @Override
    default void onActivityStopped(Activity activity) {

    }

    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    default void onActivityDestroyed(Activity activity) {

    }
}
