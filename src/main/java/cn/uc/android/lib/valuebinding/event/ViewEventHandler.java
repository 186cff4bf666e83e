package cn.uc.android.lib.valuebinding.event;

/**
 * Receives a view event in the view model.
 *
 * @param <T> type of the event data (e.g. the text for a text change)
 */
public interface ViewEventHandler<T> {
    /**
     * @param data  the event data, null for a click
     * @param extra the view the event came from
     */
    void onViewEvent(T data, Object extra);
}
