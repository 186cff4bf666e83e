/*
 * Holds two weakly keyed registries behind one lock: the exposure containers recorded for each
 * activity, and the exposure data bound to each view. UtExposureHelper reads and writes the view
 * bindings while it watches a container. Removing a container, or clearing a destroyed activity,
 * also stops that container's exposure watching. Adding a container only records it; watching is
 * not started here.
 */
package com.draratro.android.stat.utextend;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * UT 曝光扩展：记录每个页面的曝光容器，以及列表项 view 上挂的曝光数据。
 */
public class UtExposureManager {

    /**
     * What a view reports when it is exposed.
     */
    public static class ExposureData {
        public final String page;
        public final String eventName;
        public final Map<String, String> params;

        public ExposureData(String page, String eventName, Map<String, String> params) {
            this.page = page;
            this.eventName = eventName;
            // Params are copied, so later changes to the caller's map do not alter what is
            // reported; null becomes an empty map.
            this.params = params == null ? Collections.<String, String>emptyMap() : new HashMap<>(params);
        }
    }

    private static class Holder {
        private static final UtExposureManager INSTANCE = new UtExposureManager();
    }

    /**
     * Weak keys let an activity or view that is no longer referenced elsewhere drop its entry
     * without an explicit remove.
     */
    private final Map<Activity, Set<ViewGroup>> mContainers = new WeakHashMap<>();
    private final Map<View, ExposureData> mExposureData = new WeakHashMap<>();

    public static UtExposureManager getInstance() {
        return Holder.INSTANCE;
    }

    private UtExposureManager() {
    }

    /**
     * @return true when the container is newly added for the activity
     */
    public synchronized boolean addContainer(Activity activity, ViewGroup container) {
        if (activity == null || container == null) {
            return false;
        }
        Set<ViewGroup> containers = mContainers.get(activity);
        if (containers == null) {
            containers = new HashSet<>();
            mContainers.put(activity, containers);
        }
        // HashSet.add returns false for a container that is already recorded, and that is the
        // method's result.
        return containers.add(container);
    }

    /**
     * @return true when the container was there; its exposure stops
     */
    public synchronized boolean removeContainer(Activity activity, ViewGroup container) {
        if (activity == null || container == null) {
            return false;
        }
        Set<ViewGroup> containers = mContainers.get(activity);
        if (containers == null || !containers.remove(container)) {
            return false;
        }
        // Called while this object's lock is held; stopExposure works on the helper's static
        // watcher map.
        UtExposureHelper.stopExposure(container);
        return true;
    }

    /**
     * Drops every container of a destroyed activity.
     */
    synchronized void clear(Activity activity) {
        // Removing the whole entry means a later addContainer for the same activity starts with a
        // fresh set.
        Set<ViewGroup> containers = mContainers.remove(activity);
        if (containers != null) {
            for (ViewGroup container : containers) {
                UtExposureHelper.stopExposure(container);
            }
        }
    }

    synchronized void setExposureData(View view, ExposureData data) {
        // Null unbinds the view.
        if (data == null) {
            mExposureData.remove(view);
        } else {
            mExposureData.put(view, data);
        }
    }

    synchronized ExposureData getExposureData(View view) {
        return mExposureData.get(view);
    }
}
