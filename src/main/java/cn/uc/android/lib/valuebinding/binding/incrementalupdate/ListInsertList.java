/*
 * Carries a position and items; IncrementalUpdates.apply skips it unless index lies within
 * 0..size.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * Inserts items at index (0..size), in their order.
 */
public class ListInsertList implements IncrementalUpdate {

    /**
     * Example: index 2 on a five-item list puts two items at positions 2 and 3.
     */
    public int index;
    public List items;

    public static ListInsertList of(int index, List items) {
        ListInsertList update = new ListInsertList();
        update.index = index;
        update.items = items;
        return update;
    }
}
