package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * Inserts items at the top, in their order.
 */
public class ListPrependList implements IncrementalUpdate {

    public List items;

    public static ListPrependList of(List items) {
        ListPrependList update = new ListPrependList();
        update.items = items;
        return update;
    }
}
