package cn.uc.android.lib.valuebinding.event;

/**
 * Receives an event fired by a view model (fireEvent), with its data.
 */
public interface VmEventHandler<T> {
    void onEvent(T data);
}
