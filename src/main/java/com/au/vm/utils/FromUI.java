package com.au.vm.utils;

import com.au.pattern.collection.ListChangeEvent;
import com.au.pattern.collection.ListObserver;
import com.au.pattern.collection.ObservableList;
import com.au.utils.core.UtilsCore;
import com.au.vm.Property;

/**
 * Watchers whose callbacks always run on the UI thread, whatever thread made the change.
 */
public final class FromUI {

    private FromUI() {
    }

    /**
     * List observer called back on the UI thread.
     */
    public abstract static class WatchList<T> implements ListObserver<T> {

        @Override
        public final void onChanged(ObservableList<T> source, ListChangeEvent<T> change) {
            UtilsCore.runOnUiThread(() -> onUpdate(source, change));
        }

        public abstract void onUpdate(ObservableList<T> list, ListChangeEvent<T> change);
    }

    /**
     * Property watcher that only needs the new value, called back on the UI thread.
     */
    public abstract static class SimplePropertyWatcher<T> implements Property.Watcher<T> {

        @Override
        public final void onPropertyChanged(Property<T> property, T value) {
            UtilsCore.runOnUiThread(() -> onChanged(value));
        }

        public abstract void onChanged(T value);
    }
}
