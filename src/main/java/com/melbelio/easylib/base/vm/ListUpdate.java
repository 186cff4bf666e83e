/*
 * Describes one list change as a type, a position and the affected items, built only through the
 * package-private factories all, insert and set. Unused positions are -1, and the item list is
 * never null, so getCount is 0 for TYPE_ALL.
 */
package com.melbelio.easylib.base.vm;

import java.util.Collections;
import java.util.List;

/**
 * One change made through a {@link ListWrapper}, as BaseViewModel.doUpdateList reads it.
 */
public class ListUpdate<Item> {

    /** The whole list changed. */
    public static final int TYPE_ALL = 4;
    /** Items were inserted at position. */
    public static final int TYPE_INSERT = 0;
    /** The item at position was replaced. */
    public static final int TYPE_SET = 2;

    private final int mType;
    private final int mPosition;
    /**
     * Start and end are -1 for every update the factories build.
     */
    private final int mStartPosition;
    private final int mEndPosition;
    private final List<Item> mItems;

    private ListUpdate(int type, int position, int startPosition, int endPosition, List<Item> items) {
        mType = type;
        mPosition = position;
        mStartPosition = startPosition;
        mEndPosition = endPosition;
        // A null list becomes an empty one so getItems and getCount need no null check.
        mItems = items != null ? items : Collections.<Item>emptyList();
    }

    static <Item> ListUpdate<Item> all() {
        return new ListUpdate<>(TYPE_ALL, -1, -1, -1, null);
    }

    static <Item> ListUpdate<Item> insert(int position, List<Item> items) {
        return new ListUpdate<>(TYPE_INSERT, position, -1, -1, items);
    }

    /**
     * Wraps the single item, so getCount is 1 for every set update; the wrapper cannot be changed.
     */
    static <Item> ListUpdate<Item> set(int position, Item item) {
        return new ListUpdate<>(TYPE_SET, position, -1, -1, Collections.singletonList(item));
    }

    public int getType() {
        return mType;
    }

    public int getCount() {
        return mItems.size();
    }

    public int getPosition() {
        return mPosition;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public int getEndPosition() {
        return mEndPosition;
    }

    public List<Item> getItems() {
        return mItems;
    }
}
