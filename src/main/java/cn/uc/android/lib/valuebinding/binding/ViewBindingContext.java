package cn.uc.android.lib.valuebinding.binding;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Consumers registered per view class. Default bindings ({@link ValueBindingFactory}) use the one
 * registered for the view's class or its nearest superclass.
 */
public final class ViewBindingContext {

    public interface ValueConsumerCreator<V, T> {
        ValueBinding.ValueConsumer<V, T> create(V view);
    }

    private static final ViewBindingContext sInstance = new ViewBindingContext();

    private final Map<Class<?>, ValueConsumerCreator<?, Object>> mCreators = new HashMap<>();

    private ViewBindingContext() {
    }

    public static ViewBindingContext getInstance() {
        return sInstance;
    }

    public synchronized <V extends View> void registerValueConsumer(Class<V> viewClass, ValueConsumerCreator<V, Object> creator) {
        mCreators.put(viewClass, creator);
    }

    /**
     * Null when nothing is registered for the view's class hierarchy.
     */
    @SuppressWarnings("unchecked")
    synchronized ValueBinding.ValueConsumer<View, Object> createConsumer(View view) {
        for (Class<?> cls = view.getClass(); cls != null && View.class.isAssignableFrom(cls); cls = cls.getSuperclass()) {
            ValueConsumerCreator<View, Object> creator = (ValueConsumerCreator<View, Object>) mCreators.get(cls);
            if (creator != null) {
                return creator.create(view);
            }
        }
        return null;
    }
}
