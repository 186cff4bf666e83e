package com.melbelio.easylib.base.vm;

/**
 * Watches one value of a view model (BaseViewModel.bind(name, observer)). Subclasses override
 * {@link #onChanged(Object)} or {@link #onValueChanged(Object)}; both are called with each value.
 */
public abstract class ValueObserver<T> {

    /**
     * Called by the view model's binding; the first argument is the binding's observer, which is
     * always null for a ValueObserver, the second is the value.
     */
    @SuppressWarnings("unchecked")
    public void onChanged(Object observer, Object value) {
        onChanged((T) value);
        onValueChanged((T) value);
    }

    protected void onChanged(T value) {
    }

    protected void onValueChanged(T value) {
    }
}
