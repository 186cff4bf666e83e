/*
 * Carries a position and one item; IncrementalUpdates.apply skips it when index is outside
 * 0..size.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Inserts one item at index (0..size; size appends).
 */
public class ListInsertSingle implements IncrementalUpdate {

    /**
     * Example: on a three-item list, index 3 appends.
     */
    public int index;
    public Object item;

    public static ListInsertSingle of(int index, Object item) {
        ListInsertSingle update = new ListInsertSingle();
        update.index = index;
        update.item = item;
        return update;
    }
}
