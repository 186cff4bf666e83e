package cn.uc.android.lib.valuebinding.event;

/**
 * Receives an event of a list item view.
 *
 * @param <T> type of the list items
 */
public interface ListItemViewEventHandler<T> {
    /**
     * @param event    the event name
     * @param position the item's position in the data list
     * @param data     the item
     * @param extra    the event data, null for a click
     * @param view     the view the event came from
     */
    void onListItemViewEvent(String event, int position, T data, Object extra, Object view);
}
