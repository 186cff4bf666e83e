package com.draratro.android.slidelist;

import com.gallavik.pin.lib.base.ListPageModel;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * List models shared by key between a list page and the detail pages it opens. A model is put
 * directly, or registered by class and built on the first get.
 */
public class ListModelCache {

    private static class Holder {
        private static final ListModelCache INSTANCE = new ListModelCache();
    }

    private static class Registration {
        final Class<? extends ListPageModel> modelClass;
        final Object[] args;

        Registration(Class<? extends ListPageModel> modelClass, Object[] args) {
            this.modelClass = modelClass;
            this.args = args;
        }
    }

    private final Map<String, ListPageModel> mModels = new HashMap<>();
    private final Map<String, Registration> mRegistrations = new HashMap<>();

    public static ListModelCache getInstance() {
        return Holder.INSTANCE;
    }

    private ListModelCache() {
    }

    /**
     * Registers how to build the model of a key; it is built on the first get.
     *
     * @param args constructor args, null for the no-arg constructor
     */
    public synchronized void register(String key, Class<? extends ListPageModel> modelClass, Object[] args) {
        mRegistrations.put(key, new Registration(modelClass, args));
    }

    public synchronized boolean contains(String key) {
        return mModels.containsKey(key) || mRegistrations.containsKey(key);
    }

    public synchronized void put(String key, ListPageModel model) {
        mModels.put(key, model);
    }

    /**
     * The model of the key, built now if only registered; null if unknown.
     */
    public synchronized ListPageModel get(String key) {
        ListPageModel model = mModels.get(key);
        if (model == null) {
            Registration registration = mRegistrations.get(key);
            if (registration != null) {
                model = newInstance(registration.modelClass, registration.args);
                mModels.put(key, model);
            }
        }
        return model;
    }

    public ListPageModel getModel(String key) {
        return get(key);
    }

    /**
     * The model of the key; a new one of the class when there is none yet.
     */
    @SuppressWarnings("unchecked")
    public synchronized <M extends ListPageModel> M obtain(String key, Class<M> modelClass) {
        ListPageModel model = get(key);
        if (!modelClass.isInstance(model)) {
            model = newInstance(modelClass, null);
            mModels.put(key, model);
        }
        return (M) model;
    }

    /**
     * Drops the built model; a registration stays, so the next get builds a fresh one.
     */
    public synchronized void remove(String key) {
        mModels.remove(key);
    }

    private static ListPageModel newInstance(Class<? extends ListPageModel> modelClass, Object[] args) {
        try {
            if (args == null || args.length == 0) {
                Constructor<? extends ListPageModel> constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
            for (Constructor<?> constructor : modelClass.getDeclaredConstructors()) {
                if (constructor.getParameterTypes().length == args.length) {
                    constructor.setAccessible(true);
                    return (ListPageModel) constructor.newInstance(args);
                }
            }
            throw new IllegalArgumentException("no constructor of " + modelClass + " takes " + args.length + " args");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + modelClass, e);
        }
    }
}
