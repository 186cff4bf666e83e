/*
 * Reports views inside a container as they become at least half visible. startExposure creates one
 * watcher per container and keeps it in a static map. The watcher listens to global layout and
 * scroll changes on the container's view tree, and runs a check at start and on each event. Each
 * check walks the container's views, gathers the exposure data bound to half-visible views through
 * UtExposureManager, and sends an event for each piece not seen on the previous check. It then
 * remembers exactly the current set. stopExposure removes the watcher, detaches its listeners and
 * forgets what it saw.
 */
package com.draratro.android.stat.utextend;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.draratro.android.stat.StatUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.HashMap;

/**
 * Exposure of the views inside a container: between startExposure and stopExposure every tagged
 * view that becomes at least half visible is reported once, again after it has left the screen.
 */
public class UtExposureHelper {

    /**
     * Keyed by container; a second startExposure on the same container is ignored until
     * stopExposure removes the entry.
     */
    private static final Map<ViewGroup, ExposureWatcher> sWatchers = new HashMap<>();

    private UtExposureHelper() {
    }

    /**
     * Tags a view with the exposure it reports.
     */
    public static void setExposureTag(View view, String page, String eventName, Map<String, String> params) {
        if (view == null) {
            return;
        }
        // Re-tagging replaces the previous binding, but an equal page, event name and params still
        // counts as already reported.
        UtExposureManager.getInstance().setExposureData(view,
                new UtExposureManager.ExposureData(page, eventName, params));
        // a bound view in a running container is checked at the next layout
    }

    public static void startExposure(ViewGroup container) {
        if (container == null || sWatchers.containsKey(container)) {
            return;
        }
        ExposureWatcher watcher = new ExposureWatcher(container);
        sWatchers.put(container, watcher);
        watcher.start();
    }

    public static void stopExposure(ViewGroup container) {
        if (container == null) {
            return;
        }
        ExposureWatcher watcher = sWatchers.remove(container);
        if (watcher != null) {
            watcher.stop();
        }
    }

    private static class ExposureWatcher implements ViewTreeObserver.OnGlobalLayoutListener,
            ViewTreeObserver.OnScrollChangedListener {
        private final ViewGroup mContainer;
        /** exposures already reported and still on screen */
        private final Set<UtExposureManager.ExposureData> mExposed = new HashSet<>();
        private final Rect mRect = new Rect();

        ExposureWatcher(ViewGroup container) {
            mContainer = container;
        }

        void start() {
            ViewTreeObserver observer = mContainer.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
            observer.addOnScrollChangedListener(this);
            // The first check runs at once, so views that are already visible are reported without
            // waiting for a layout pass.
            check();
        }

        void stop() {
            ViewTreeObserver observer = mContainer.getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(this);
            observer.removeOnScrollChangedListener(this);
            mExposed.clear();
        }

        @Override
        public void onGlobalLayout() {
            check();
        }

        @Override
        public void onScrollChanged() {
            check();
        }

        private void check() {
            Set<UtExposureManager.ExposureData> visible = new HashSet<>();
            collect(mContainer, visible);
            for (UtExposureManager.ExposureData data : visible) {
                // ExposureData does not override equality, so these sets hold objects by identity.
                // containsSame therefore compares page, event name and params, so a view re-tagged
                // with equal values is not reported a second time.
                if (!containsSame(mExposed, data)) {
                    StatUtil.event(data.page, data.eventName).putAll(data.params).send();
                }
            }
            // what left the screen is reported again when it comes back
            mExposed.clear();
            mExposed.addAll(visible);
        }

        private static boolean containsSame(Set<UtExposureManager.ExposureData> set,
                UtExposureManager.ExposureData data) {
            for (UtExposureManager.ExposureData d : set) {
                if (d == data || (Objects.equals(d.page, data.page)
                        && Objects.equals(d.eventName, data.eventName)
                        && Objects.equals(d.params, data.params))) {
                    return true;
                }
            }
            return false;
        }

        private void collect(View view, Set<UtExposureManager.ExposureData> visible) {
            UtExposureManager.ExposureData data = UtExposureManager.getInstance().getExposureData(view);
            // Children are walked whether or not this view is tagged or visible, so nested tagged
            // views are found too.
            if (data != null && isHalfVisible(view)) {
                visible.add(data);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), visible);
                }
            }
        }

        private boolean isHalfVisible(View view) {
            // Views that are hidden or not yet laid out (zero width or height) never count.
            if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
                return false;
            }
            if (!view.getGlobalVisibleRect(mRect)) {
                return false;
            }
            // Widened to long before multiplying, so large sizes cannot overflow int.
            long visibleArea = (long) mRect.width() * mRect.height();
            long area = (long) view.getWidth() * view.getHeight();
            // For example, a 100x200 view (area 20000) with a 100x100 visible rect (10000) passes,
            // since 10000*2 >= 20000; a 100x99 visible rect fails.
            return visibleArea * 2 >= area;
        }
    }
}
