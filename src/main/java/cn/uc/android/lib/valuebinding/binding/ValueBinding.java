package cn.uc.android.lib.valuebinding.binding;

import android.view.View;

/**
 * Binds one value to one observer (usually a View). setValue hands the value to the consumer;
 * getValue asks the provider when there is one (two-way bindings read back from the view), else
 * returns the last value set.
 *
 * @param <O> observer type, handed to the consumer and the provider
 * @param <V> value type
 */
public class ValueBinding<O, V> {

    /**
     * Writes a value into the observer.
     */
    public interface ValueConsumer<O, V> {
        void consume(O observer, V value);
    }

    /**
     * Reads the current value back from the observer.
     */
    public interface ValueProvider<O, V> {
        V provide(O observer);
    }

    private final O mObserver;
    private final ValueProvider<O, V> mProvider;
    private final ValueConsumer<O, V> mConsumer;
    private V mValue;

    private Object mUserData;
    private Object mExtra;

    /**
     * The observer is taken loosely, so a View field can be bound with a consumer typed for its
     * subclass (e.g. a CheckBox).
     */
    public ValueBinding(O observer, ValueConsumer<O, V> consumer) {
        this(observer, null, null, consumer);
    }

    /**
     * initValue is not consumed here; the view model pushes it when the binding is bound and the
     * key has no value yet.
     */
    @SuppressWarnings("unchecked")
    public ValueBinding(O observer, V initValue, ValueProvider<O, V> provider, ValueConsumer<O, V> consumer) {
        mObserver = observer;
        mValue = initValue;
        mProvider = provider;
        mConsumer = consumer;
    }

    public O getObserver() {
        return mObserver;
    }

    /**
     * The observer when it is a View, else null.
     */
    public View getView() {
        return mObserver instanceof View ? (View) mObserver : null;
    }

    /**
     * Stores the value and hands it to the consumer. Errors thrown by the consumer go to
     * {@link ValueBindingConfig#setExceptionHandler}.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        mValue = (V) value;
        if (mConsumer == null) {
            return;
        }
        try {
            mConsumer.consume(mObserver, (V) value);
        } catch (RuntimeException e) {
            ValueBindingConfig.handleException(e);
        }
    }

    public V getValue() {
        if (mProvider != null) {
            return mProvider.provide(mObserver);
        }
        return mValue;
    }

    /**
     * True when the value is read back from the observer (two-way binding).
     */
    public boolean hasProvider() {
        return mProvider != null;
    }

    /**
     * The data behind this binding changed outside the consumer; only the stored value follows.
     * Subclasses override it to push the change somewhere else.
     */
    @SuppressWarnings("unchecked")
    public void notifyDataChanged(Object data) {
        mValue = (V) data;
    }

    @SuppressWarnings("unchecked")
    public <U> U getUserData() {
        return (U) mUserData;
    }

    public void setUserData(Object userData) {
        mUserData = userData;
    }

    public Object getExtra() {
        return mExtra;
    }

    public void setExtra(Object extra) {
        mExtra = extra;
    }
}
