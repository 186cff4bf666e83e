package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * Replaces or refreshes one item. Without a name the item at index (or the item equal to data) is
 * replaced and rebound; with a name only the view bound under that name gets the updater's result.
 */
public class UpdateSingle<T> implements IncrementalUpdate {

    public interface SingleValueUpdater<T> {
        /**
         * Returns the value for the named view of the item.
         */
        Object onUpdate(T item);
    }

    public T data;
    /** -1 when not given. */
    public int index = -1;
    public String name;
    public SingleValueUpdater<T> updater;

    /**
     * Replaces the item at index with data (data may be null to rebind the current item).
     */
    public static <T> UpdateSingle<T> of(int index, T data) {
        UpdateSingle<T> update = new UpdateSingle<>();
        update.index = index;
        update.data = data;
        return update;
    }

    /**
     * Rebinds the item; it must be an element of the bound list.
     */
    public static <T> UpdateSingle<T> of(T data) {
        UpdateSingle<T> update = new UpdateSingle<>();
        update.data = data;
        return update;
    }

    /**
     * Pushes updater's result for the item at index into the view bound under name.
     */
    public static <T> UpdateSingle<T> of(int index, String name, SingleValueUpdater<T> updater) {
        UpdateSingle<T> update = new UpdateSingle<>();
        update.index = index;
        update.name = name;
        update.updater = updater;
        return update;
    }
}
