/*
 * Carries one item that IncrementalUpdates.apply inserts at index 0, shifting every element down;
 * IncrementalUpdates.insertFirst builds it.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Inserts one item at the top.
 */
public class ListPrependSingle implements IncrementalUpdate {

    public Object item;

    public static ListPrependSingle of(Object item) {
        ListPrependSingle update = new ListPrependSingle();
        update.item = item;
        return update;
    }
}
