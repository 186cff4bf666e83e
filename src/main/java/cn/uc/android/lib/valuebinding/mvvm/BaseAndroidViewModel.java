package cn.uc.android.lib.valuebinding.mvvm;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBindingConfig;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IncrementalUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IncrementalUpdates;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View model of the binding library.
 * <ul>
 *     <li>Values live under keys; every ValueBinding bound to a key gets each value set there, and
 *     a binding bound later gets the current one.</li>
 *     <li>The view fires view events into the model (bindViewEvent → bindViewEventHandler) and
 *     listens to model events (fireEvent → bindVmEventHandler).</li>
 *     <li>List item events come in through {@link #onListItemViewEvent}, so the model itself can
 *     be a list's click handler; they go to the handler bound under the event name.</li>
 * </ul>
 */
public class BaseAndroidViewModel extends AndroidViewModel implements ListItemViewEventHandler<Object> {

    /**
     * Computes a key's new value from its current one.
     */
    public interface BindingValueConverter<T> {
        Object convert(T oldValue);
    }

    private final Map<String, Object> mValues = new HashMap<>();
    private final Map<String, List<ValueBinding>> mBindings = new HashMap<>();

    // Registered by the view; dropped with the bindings.
    private final Map<String, VmEventHandler> mVmEventHandlers = new HashMap<>();
    // Registered by the model itself, usually in its constructor; kept for its whole life.
    private final Map<String, ViewEventHandler> mViewEventHandlers = new HashMap<>();
    private final Map<String, ListItemViewEventHandler> mListItemViewEventHandlers = new HashMap<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mCleared;

    public BaseAndroidViewModel(@NonNull Application application) {
        super(application);
    }

    // ---- values ----

    /**
     * Binds a view-side binding to key. It gets the key's current value now; when the key has
     * none yet, the binding's own initial value is applied instead.
     */
    public BaseAndroidViewModel bind(String key, ValueBinding binding) {
        ValueBindingConfig.checkThread("bind", key);
        if (binding == null) {
            return this;
        }
        List<ValueBinding> bindings = mBindings.get(key);
        if (bindings == null) {
            bindings = new ArrayList<>();
            mBindings.put(key, bindings);
        }
        if (!bindings.contains(binding)) {
            bindings.add(binding);
        }

        Object value = mValues.get(key);
        if (value == null) {
            value = binding.getValue();
        }
        if (value != null) {
            binding.setValue(value);
        }
        return this;
    }

    /**
     * Sets key to initValue when it has no value yet (a value the view model set first stays),
     * then binds.
     */
    public BaseAndroidViewModel bind(String key, Object initValue, ValueBinding binding) {
        if (mValues.get(key) == null) {
            storeValue(key, initValue);
        }
        return bind(key, binding);
    }

    /**
     * Sets key's value without a view binding (other bindings of the key still get it).
     */
    public BaseAndroidViewModel bind(String key, Object value) {
        setBindingValue(key, value);
        return this;
    }

    /**
     * Stores the value and hands it to every binding of key. An {@link IncrementalUpdate} is
     * applied to the stored list and handed on as it is, so list bindings apply it too.
     */
    public void setBindingValue(String key, Object value) {
        ValueBindingConfig.checkThread("setBindingValue", key);
        if (value instanceof IncrementalUpdate) {
            Object current = mValues.get(key);
            if (current instanceof List) {
                IncrementalUpdates.apply((List) current, (IncrementalUpdate) value);
            }
        } else {
            storeValue(key, value);
        }

        List<ValueBinding> bindings = mBindings.get(key);
        if (bindings == null) {
            return;
        }
        // A copy, since a consumer may bind or unbind while it runs.
        for (ValueBinding binding : new ArrayList<>(bindings)) {
            binding.setValue(value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void setBindingValue(String key, BindingValueConverter<T> converter) {
        setBindingValue(key, converter.convert((T) getBindingValue(key)));
    }

    /**
     * The value read back from a two-way binding of key when there is one (the text typed into an
     * EditText, the items a list shows), else the value last set.
     */
    @SuppressWarnings("unchecked")
    public <T> T getBindingValue(String key) {
        List<ValueBinding> bindings = mBindings.get(key);
        if (bindings != null) {
            for (ValueBinding binding : bindings) {
                if (binding.hasProvider()) {
                    return (T) binding.getValue();
                }
            }
        }
        return (T) mValues.get(key);
    }

    /**
     * Lists are kept as a copy, so later incremental updates do not change the caller's list.
     */
    private void storeValue(String key, Object value) {
        mValues.put(key, value instanceof List ? new ArrayList<>((List) value) : value);
    }

    // ---- events from the model to the view ----

    public <T> BaseAndroidViewModel bindVmEventHandler(String event, VmEventHandler<T> handler) {
        ValueBindingConfig.checkThread("bindVmEventHandler", event);
        mVmEventHandlers.put(event, handler);
        return this;
    }

    public void fireEvent(String event) {
        fireEvent(event, null);
    }

    /**
     * Delivered at once to the handler bound under event; dropped when there is none.
     */
    @SuppressWarnings("unchecked")
    public void fireEvent(String event, Object data) {
        ValueBindingConfig.checkThread("fireEvent", event);
        VmEventHandler handler = mVmEventHandlers.get(event);
        if (handler != null) {
            handler.onEvent(data);
        }
    }

    // ---- events from the view to the model ----

    public <T> BaseAndroidViewModel bindViewEventHandler(String event, ViewEventHandler<T> handler) {
        mViewEventHandlers.put(event, handler);
        return this;
    }

    /**
     * Attaches the wrapper's listener to view; its events go to the ViewEventHandler bound under
     * the event name.
     */
    public BaseAndroidViewModel bindViewEvent(String event, View view, ViewEventWrapper wrapper) {
        if (view == null || wrapper == null) {
            return this;
        }
        wrapper.bindEvent(event, view, this::dispatchViewEvent);
        return this;
    }

    @SuppressWarnings("unchecked")
    private void dispatchViewEvent(String event, Object data, Object view) {
        ViewEventHandler handler = mViewEventHandlers.get(event);
        if (handler != null) {
            handler.onViewEvent(data, view);
        }
    }

    public <T> BaseAndroidViewModel bindListItemViewEventHandler(String event, ListItemViewEventHandler<T> handler) {
        mListItemViewEventHandlers.put(event, handler);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onListItemViewEvent(String event, int position, Object data, Object extra, Object view) {
        ListItemViewEventHandler handler = mListItemViewEventHandlers.get(event);
        if (handler != null) {
            handler.onListItemViewEvent(event, position, data, extra, view);
        }
    }

    // ---- lifecycle ----

    /**
     * Runs on the main thread, unless the model has been cleared by then.
     */
    public void postSafe(Runnable runnable) {
        mMainHandler.post(() -> {
            if (!mCleared) {
                runnable.run();
            }
        });
    }

    /**
     * Drops the view side: value bindings and model event handlers. Values and the model's own
     * handlers stay, so a new view can bind again.
     */
    public void clearBindings() {
        mBindings.clear();
        mVmEventHandlers.clear();
        onClearBindings();
    }

    protected void onClearBindings() {
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        mCleared = true;
        mMainHandler.removeCallbacksAndMessages(null);
        clearBindings();
    }
}
