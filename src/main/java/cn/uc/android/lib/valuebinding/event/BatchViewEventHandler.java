package cn.uc.android.lib.valuebinding.event;

/**
 * Callback a {@link ViewEventWrapper} reports its view's events to.
 */
public interface BatchViewEventHandler {
    /**
     * @param event the event name the wrapper was bound with
     * @param data  the event data, null for a click
     * @param view  the view (or other source) the event came from
     */
    void onViewEvent(String event, Object data, Object view);
}
