package com.au.pattern.collection;

/**
 * Told of every change of an {@link ObservableList}, on the thread that made it.
 */
public interface ListObserver<T> {
    void onChanged(ObservableList<T> source, ListChangeEvent<T> change);
}
