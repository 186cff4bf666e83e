package com.au.pattern.collection;

import java.util.Collections;
import java.util.List;

/**
 * One change of an {@link ObservableList}: what happened, where, and the items concerned.
 */
public class ListChangeEvent<T> {

    /** items were inserted at position */
    public static final int TYPE_ADD = 0;
    /** items were removed from position */
    public static final int TYPE_REMOVE = 1;
    /** items from position were replaced one by one */
    public static final int TYPE_UPDATE = 2;
    /** the whole content was replaced by items */
    public static final int TYPE_RESET = 3;

    private final int mType;
    private final int mPosition;
    private final List<T> mItems;

    public ListChangeEvent(int type, int position, List<T> items) {
        mType = type;
        mPosition = position;
        mItems = Collections.unmodifiableList(items);
    }

    public int getType() {
        return mType;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Added, removed or new items, in list order.
     */
    public List<T> getItems() {
        return mItems;
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public String toString() {
        return "ListChangeEvent{type=" + mType + ", position=" + mPosition + ", count=" + mItems.size() + "}";
    }
}
