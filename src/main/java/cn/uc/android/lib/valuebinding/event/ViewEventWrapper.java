package cn.uc.android.lib.valuebinding.event;

/**
 * Attaches a listener of one kind (click, text change ...) to a view and reports each event to
 * the handler under the given name. Common kinds are in {@link cn.uc.android.lib.valuebinding.event.view.ViewEvents}.
 */
public interface ViewEventWrapper {
    void bindEvent(String event, Object view, BatchViewEventHandler handler);
}
