package com.au.vm;

import com.au.pattern.collection.ListChangeEvent;
import com.au.pattern.collection.ObservableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View-model list: an {@link ObservableList} a {@link Binding} can show in a RecyclerView.
 */
public class VMList<T> extends ObservableList<T> {

    protected VMList(List<T> list) {
        super(list);
    }

    public static <T> VMList<T> createArray() {
        return new VMList<>(new ArrayList<>());
    }

    /**
     * Backed by a synchronized list, for lists changed from worker threads.
     */
    public static <T> VMList<T> createSyncArray() {
        return new VMList<>(Collections.synchronizedList(new ArrayList<>()));
    }

    /**
     * Replaces the whole content with items, as one reset event.
     */
    public void replace(List<T> items) {
        List<T> copy = items == null ? new ArrayList<>() : new ArrayList<>(items);
        synchronized (mList) {
            mList.clear();
            mList.addAll(copy);
            modCount++;
        }
        notifyChanged(ListChangeEvent.TYPE_RESET, 0, copy);
    }

    public void unbindAll() {
        unregisterAll();
    }
}
