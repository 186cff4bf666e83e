/*
 * Carries one item that IncrementalUpdates.apply adds with list.add after the last element, with
 * no range check.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Appends one item at the end.
 */
public class ListAppendSingle implements IncrementalUpdate {

    public Object item;

    public static ListAppendSingle of(Object item) {
        ListAppendSingle update = new ListAppendSingle();
        update.item = item;
        return update;
    }
}
