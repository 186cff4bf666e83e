package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Removes one item, by index or by the item itself.
 */
public class ListRemoveUpdate implements IncrementalUpdate {

    public Object data;
    /** -1 when not given. */
    public int index = -1;

    public static ListRemoveUpdate of(int index) {
        ListRemoveUpdate update = new ListRemoveUpdate();
        update.index = index;
        return update;
    }

    /**
     * data must be an element of the bound list.
     */
    public static ListRemoveUpdate of(Object data) {
        ListRemoveUpdate update = new ListRemoveUpdate();
        update.data = data;
        return update;
    }
}
