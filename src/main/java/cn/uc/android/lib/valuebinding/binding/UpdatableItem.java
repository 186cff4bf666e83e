package cn.uc.android.lib.valuebinding.binding;

/**
 * List data that reports its own changes. A {@link RecyclerViewBinding} registers a listener on
 * each such item it shows and updates the item's view when the item calls it.
 */
public interface UpdatableItem {

    interface UpdateAction {
        /**
         * Applies the change to the item and returns the value for the named view.
         */
        Object onUpdate(Object item);
    }

    interface OnUpdateListener {
        /**
         * A null field name or action means the whole item changed.
         */
        void onUpdate(String fieldName, UpdateAction action);
    }

    void setOnUpdateListener(OnUpdateListener listener);
}
