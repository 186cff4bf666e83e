/*
 * Tracks the app's activities through Application lifecycle callbacks and tells registered
 * listeners when an activity is added, removed, or becomes current. Nothing is recorded until
 * register hooks the callbacks into the Application. Created activities are held by weak
 * references in creation order. getTopActivity therefore returns the most recently created
 * activity still alive, which may differ from currentActivity, the last one started or resumed.
 */
package com.draratro.android.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleManager {

  private static ActivityLifecycleManager instance;
  /**
   * Weak references keep the list from holding activities alive. Entries are removed when a
   * finishing activity pauses or when an activity is destroyed.
   */
  private final ArrayList<WeakReference<Activity>> activities = new ArrayList<>();
  /**
   * Dispatch loops walk a snapshot, so a listener may add or remove listeners while it is being
   * called.
   */
  private CopyOnWriteArrayList<ActivityChangedListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * A strong reference, cleared only when a destroy leaves the activity list empty.
   */
  private Activity currentActivity;
  private LifecycleCallbacks callbacks = new LifecycleCallbacks();

  public static ActivityLifecycleManager getInstance() {
    if (instance == null) {
      instance = new ActivityLifecycleManager();
    }
    return instance;
  }

  /**
   * Matches by identity and removes only the first match. Returning right after the removal keeps
   * the cached size from being read past the shortened list.
   */
  private static <T> boolean removeReference(ArrayList<WeakReference<T>> list, T data) {
    final int size = list.size();
    for (int i = 0; i < size; i++) {
      WeakReference item = list.get(i);
      if (item.get() == data) {
        list.remove(i);
        return true;
      }
    }
    return false;
  }

  private ActivityLifecycleManager() {
  }

  public void register() {
    AppContext.getApplication()
        .registerActivityLifecycleCallbacks(callbacks);
  }

  private void addActivity(Activity activity) {
    AppLogger.info("add, activity: " + activity);
    activities.add(new WeakReference<>(activity));
    for (ActivityChangedListener listener : listeners) {
      listener.onActivityAdded(activity);
    }
  }

  private void removeActivity(Activity activity) {
    AppLogger.info("remove, activity: " + activity);
    if (ActivityLifecycleManager.removeReference(activities, activity)) {
      for (ActivityChangedListener listener : listeners) {
        listener.onActivityRemoved(activity);
      }
    }
  }

  private void setCurrentActivity(Activity activity) {
    Activity oldActivity = currentActivity;
    // Identity check: start followed by resume of the same activity yields a single onChanged.
    if (oldActivity != activity) {
      currentActivity = activity;
      AppLogger.info("change, oldActivity: " + oldActivity + "  , newActivity: " + activity);
      for (ActivityChangedListener listener : listeners) {
        listener.onChanged(oldActivity, currentActivity);
      }
    }
  }

  public Activity getTopActivity() {
    if (activities.isEmpty()) {
      return null;
    }
    // Walks from the newest entry and skips references whose activity has been collected; returns
    // null if all are cleared.
    for (int i = activities.size() - 1; i >= 0; --i) {
      WeakReference<Activity> reference = activities.get(i);
      Activity result = reference.get();
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  public void addListener(ActivityChangedListener listener) {
    if (listener == null) {
      return;
    }

    // contains uses equals, so a listener equal to one already registered is not added twice.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(ActivityChangedListener listener) {
    listeners.remove(listener);
  }

  public interface ActivityChangedListener {

    void onActivityAdded(Activity activity);

    void onActivityRemoved(Activity activity);

    void onChanged(Activity oldActivity, Activity newActivity);
  }

  private static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      // Reaches the manager through the static field. The callbacks fire only after register,
      // which runs on an existing instance, so the field is set by then.
      instance.addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
      instance.setCurrentActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
      instance.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
      // A finishing activity is removed and reported at pause. onActivityDestroyed then finds it
      // no longer listed, so listeners get onActivityRemoved once for one activity.
      if (activity.isFinishing()) {
        instance.removeActivity(activity);
      }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      instance.removeActivity(activity);
      // When no activity remains listed, currentActivity is dropped so it does not keep a
      // destroyed activity; listeners get no onChanged for this.
      if (CollectionUtil.isEmpty(instance.activities)) {
        instance.currentActivity = null;
      }
    }
  }
}
