/*
 * Carries a list that IncrementalUpdates.apply adds with addAll after the current last element,
 * keeping its order.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * Appends items at the end.
 */
public class ListUpdate<T> implements IncrementalUpdate {

    public List<T> items;

    public static <T> ListUpdate<T> of(List<T> items) {
        ListUpdate<T> update = new ListUpdate<>();
        update.items = items;
        return update;
    }
}
