/*
 * Wraps a backing list as a java.util.List whose changes made through it are applied to the
 * backing list and then announced to each registered observer as one ListChangeEvent per call.
 * Inherited AbstractList methods such as add(T) or iterator removal reach the backing list through
 * add(int, T) and remove(int), so they announce too. Changes made on the backing list directly are
 * not seen.
 */
package com.au.pattern.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list over a backing list that tells its registered {@link ListObserver}s of each change.
 * Bulk calls (addAll, clear) send one event each.
 */
public class ObservableList<T> extends AbstractList<T> {

    protected final List<T> mList;
    /**
     * Copy-on-write, so an observer may register or unregister during dispatch while the loop in
     * notifyChanged keeps iterating the snapshot it started with.
     */
    private final List<ListObserver<T>> mObservers = new CopyOnWriteArrayList<>();

    public ObservableList(List<T> list) {
        mList = list;
    }

    public void register(ListObserver<T> observer) {
        // Null and already-registered observers are ignored, so each observer is told once per
        // change.
        if (observer != null && !mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregister(ListObserver<T> observer) {
        mObservers.remove(observer);
    }

    protected void unregisterAll() {
        mObservers.clear();
    }

    protected void notifyChanged(int type, int position, List<T> items) {
        // No event object is built when nobody listens.
        if (mObservers.isEmpty()) {
            return;
        }
        ListChangeEvent<T> event = new ListChangeEvent<>(type, position, items);
        for (ListObserver<T> observer : mObservers) {
            observer.onChanged(this, event);
        }
    }

    @Override
    public T get(int index) {
        return mList.get(index);
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public T set(int index, T element) {
        T old = mList.set(index, element);
        // modCount stays unchanged because replacing an element is not a structural change, so
        // open iterators stay valid.
        notifyChanged(ListChangeEvent.TYPE_UPDATE, index, Collections.singletonList(element));
        return old;
    }

    @Override
    public void add(int index, T element) {
        mList.add(index, element);
        modCount++;
        notifyChanged(ListChangeEvent.TYPE_ADD, index, Collections.singletonList(element));
    }

    @Override
    public T remove(int index) {
        T old = mList.remove(index);
        modCount++;
        notifyChanged(ListChangeEvent.TYPE_REMOVE, index, Collections.singletonList(old));
        return old;
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return addAll(mList.size(), c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        if (c == null || c.isEmpty()) {
            return false;
        }
        // Copied once so the backing list and the event hold the same items even if c changes
        // afterwards.
        List<T> items = new ArrayList<>(c);
        mList.addAll(index, items);
        modCount++;
        notifyChanged(ListChangeEvent.TYPE_ADD, index, items);
        return true;
    }

    @Override
    public void clear() {
        if (mList.isEmpty()) {
            return;
        }
        // Copied before clearing because the event needs the removed items; one REMOVE at position
        // 0 covers them all.
        List<T> removed = new ArrayList<>(mList);
        mList.clear();
        modCount++;
        notifyChanged(ListChangeEvent.TYPE_REMOVE, 0, removed);
    }
}
