package com.weltezo.android.widget.parallaxbacklayout;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Swipe-back for activities: dragging right closes the page while the page below moves in with a
 * parallax offset.
 * <p>
 * An activity gets it when its class is registered (register, usually from a static block), when
 * the class carries @ParallaxBack, or when attach(activity) is called. disableParallaxBack turns
 * it off for one activity. Must be registered as ActivityLifecycleCallbacks of the application,
 * which also keeps the stack of open activities the drawing needs.
 */
public class ParallaxBackHelper implements Application.ActivityLifecycleCallbacks {

    private static final ParallaxBackHelper sInstance = new ParallaxBackHelper();

    private final Set<Class<? extends Activity>> mRegistered = new HashSet<>();
    private final LinkedList<Activity> mActivities = new LinkedList<>();
    private final WeakHashMap<Activity, ParallaxBackLayout> mLayouts = new WeakHashMap<>();
    private final WeakHashMap<Activity, Boolean> mDisabled = new WeakHashMap<>();

    public static ParallaxBackHelper getInstance() {
        return sInstance;
    }

    public void register(Class<? extends Activity> activityClass) {
        synchronized (mRegistered) {
            mRegistered.add(activityClass);
        }
    }

    /**
     * Turns swipe-back on for this activity now; call it after setContentView.
     */
    public static void attach(Activity activity) {
        sInstance.mDisabled.remove(activity);
        sInstance.attachLayout(activity);
    }

    public static void disableParallaxBack(Activity activity) {
        sInstance.mDisabled.put(activity, Boolean.TRUE);
        ParallaxBackLayout layout = sInstance.mLayouts.get(activity);
        if (layout != null) {
            layout.setEnable(false);
        }
    }

    private boolean isEnabledFor(Activity activity) {
        if (mDisabled.containsKey(activity)) {
            return false;
        }
        synchronized (mRegistered) {
            if (mRegistered.contains(activity.getClass())) {
                return true;
            }
        }
        return activity.getClass().isAnnotationPresent(ParallaxBack.class);
    }

    private ParallaxBack.EdgeMode edgeModeOf(Activity activity) {
        ParallaxBack annotation = activity.getClass().getAnnotation(ParallaxBack.class);
        return annotation != null ? annotation.edgeMode() : ParallaxBack.EdgeMode.EDGE;
    }

    private void attachLayout(Activity activity) {
        ParallaxBackLayout layout = mLayouts.get(activity);
        if (layout != null) {
            layout.setEnable(true);
            return;
        }
        if (activity.getWindow() == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor.getChildCount() == 0) {
            return;
        }
        View content = decor.getChildAt(0);
        layout = new ParallaxBackLayout(activity, this, edgeModeOf(activity));
        layout.attachTo(decor, content);
        mLayouts.put(activity, layout);
    }

    /**
     * The activity opened just before this one, or null for the first.
     */
    @Nullable
    Activity getPreviousActivity(Activity activity) {
        int index = mActivities.indexOf(activity);
        if (index > 0) {
            return mActivities.get(index - 1);
        }
        return null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        mActivities.add(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The content view is set by now, so the layout can wrap it.
        if (!mLayouts.containsKey(activity) && isEnabledFor(activity)) {
            attachLayout(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        mActivities.remove(activity);
        mLayouts.remove(activity);
        mDisabled.remove(activity);
    }
}
