package com.au.vm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value that tells its watchers when it changes (set with an equal value tells nobody).
 * Watchers are called on the thread that sets the value.
 */
public class Property<T> {

    /**
     * Told of each new value of the property.
     */
    public interface Watcher<T> {
        void onPropertyChanged(Property<T> property, T value);
    }

    private volatile T mValue;
    private final List<Watcher<T>> mWatchers = new CopyOnWriteArrayList<>();

    public Property(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        T old = mValue;
        mValue = value;
        if (old == value || (old != null && old.equals(value))) {
            return;
        }
        onValueChanged(value);
    }

    /**
     * Called after a change; tells the watchers.
     */
    protected void onValueChanged(T value) {
        for (Watcher<T> watcher : mWatchers) {
            watcher.onPropertyChanged(this, value);
        }
    }

    public void addWatcher(Watcher<T> watcher) {
        if (watcher != null && !mWatchers.contains(watcher)) {
            mWatchers.add(watcher);
        }
    }

    public void removeWatcher(Watcher<T> watcher) {
        mWatchers.remove(watcher);
    }

    /**
     * Drops every watcher (and, for view properties, every bound view).
     */
    public void unbindAll() {
        mWatchers.clear();
    }
}
