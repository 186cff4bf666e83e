/*
 * Lets a screen declare its wiring (click and editor listeners, property watchers, view properties
 * and RecyclerView lists), each registered together with a Runnable that undoes it. All
 * RecyclerView calls for one view go through a single ItemAdapter kept per RecyclerView, so list,
 * item layout and click handler can be set in any order. Item views are filled by reflection:
 * ItemBinding maps view ids to property keys and reads each key from the item as a map entry,
 * getter, method or field. unbind runs the undo steps and detaches the lists, and is called when
 * the owner's lifecycle is destroyed.
 */
package com.au.vm;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.au.pattern.collection.ListChangeEvent;
import com.au.pattern.collection.ListObserver;
import com.au.pattern.collection.ObservableList;
import com.au.utils.core.UtilsCore;
import com.au.vm.view.BaseViewProperty;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds an Activity's or Fragment's views to view-model properties and lists. Every call returns
 * this, so bindings chain. Everything bound is unbound when the owner (for a fragment: its view)
 * is destroyed.
 */
public class Binding {

    private static final String TAG = "Binding";

    /** (View) -> boolean, e.g. a view model's "done pressed" handler */
    public interface ViewAction {
        boolean onAction(View view);
    }

    /** called once for each item view created, to look up its views and declare what they show */
    public interface ItemViewBinder {
        void onBindItemView(ItemBinding binding);
    }

    public interface ItemClickHandler<T> {
        void onItemClick(Object view, int position, T item);
    }

    public interface PropertyConsumer<T> {
        void accept(T value);
    }

    /**
     * Activity, Fragment or View; it decides where findView searches and which lifecycle ends the
     * bindings.
     */
    private final Object mOwner;
    /**
     * Keyed by RecyclerView instance and shared by bindList, bindItemSingleTypeView and
     * bindListItemClick.
     */
    private final Map<RecyclerView, ItemAdapter<?>> mAdapters = new HashMap<>();
    /**
     * Undo steps in the order the bindings were made; cleared by unbind.
     */
    private final List<Runnable> mUnbinders = new ArrayList<>();

    public Binding(Object owner) {
        mOwner = owner;
        Lifecycle lifecycle = null;
        // A fragment whose view exists is tied to the view lifecycle, so bindings end at
        // onDestroyView; before the view exists the fragment's own lifecycle is used, ending them
        // only when the fragment is destroyed.
        if (owner instanceof Fragment && ((Fragment) owner).getView() != null) {
            lifecycle = ((Fragment) owner).getViewLifecycleOwner().getLifecycle();
        } else if (owner instanceof LifecycleOwner) {
            lifecycle = ((LifecycleOwner) owner).getLifecycle();
        }
        // An owner that is not a LifecycleOwner, such as a plain View, keeps its bindings until
        // unbind() is called by hand.
        if (lifecycle != null) {
            lifecycle.addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner source) {
                    unbind();
                }
            });
        }
    }

    private View findView(int id) {
        View view = null;
        if (mOwner instanceof Activity) {
            view = ((Activity) mOwner).findViewById(id);
        } else if (mOwner instanceof Fragment) {
            View root = ((Fragment) mOwner).getView();
            view = root != null ? root.findViewById(id) : null;
        } else if (mOwner instanceof View) {
            view = ((View) mOwner).findViewById(id);
        }
        // A missing view is logged and null returned; bindClick then binds nothing and adds no
        // undo step.
        if (view == null) {
            Log.w(TAG, "no view for id " + id + " in " + mOwner);
        }
        return view;
    }

    public Binding bindClick(int id, View.OnClickListener listener) {
        final View view = findView(id);
        if (view != null) {
            view.setOnClickListener(listener);
            // unbind sets the listener back to null, which also removes any listener set on the
            // view after this one.
            mUnbinders.add(() -> view.setOnClickListener(null));
        }
        return this;
    }

    /**
     * Runs action when the keyboard's done key (or enter) is pressed in editText; its result tells
     * whether the key was consumed.
     */
    public Binding bindEditorDoneAction(EditText editText, ViewAction action) {
        editText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // Enter arrives with a KeyEvent; only its ACTION_DOWN counts, so one press and release
            // runs action once, not twice.
            boolean done = actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            // action is called only for a done key; otherwise false leaves the key to the editor's
            // own handling.
            return done && action.onAction(v);
        });
        mUnbinders.add(() -> editText.setOnEditorActionListener(null));
        return this;
    }

    /**
     * Shows list in recyclerView; its changes update the view.
     */
    public <T> Binding bindList(RecyclerView recyclerView, ObservableList<T> list) {
        ItemAdapter<T> adapter = adapterOf(recyclerView);
        // Items appear only once bindItemSingleTypeView has set a layout; until then the adapter
        // reports 0 items.
        adapter.setList(list);
        // Skipped when the adapter is already set, so binding another list only refreshes it;
        // after unbind a fresh adapter replaces the old one here.
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
        return this;
    }

    /**
     * Every item of recyclerView is an inflated layoutId, set up by binder.
     */
    public Binding bindItemSingleTypeView(RecyclerView recyclerView, int layoutId, ItemViewBinder binder) {
        // Does not attach the adapter to recyclerView; bindList does that.
        adapterOf(recyclerView).setItemView(layoutId, binder);
        return this;
    }

    public <T> Binding bindListItemClick(RecyclerView recyclerView, ItemClickHandler<T> handler) {
        // T comes from this call; the handler receives whatever element sits at the clicked
        // position of the bound list.
        this.<T>adapterOf(recyclerView).mClickHandler = handler;
        return this;
    }

    /**
     * consumer gets the current value now and each new value after, on the UI thread.
     */
    public <T> Binding bindProperty(Property<T> property, PropertyConsumer<T> consumer) {
        // The watcher moves to the UI thread, running inline when the change already happens there
        // and posting otherwise.
        Property.Watcher<T> watcher = (p, value) -> UtilsCore.runOnUiThread(() -> consumer.accept(value));
        property.addWatcher(watcher);
        mUnbinders.add(() -> property.removeWatcher(watcher));
        // The watcher is added before the current value is read, so a change made in between is
        // delivered rather than lost; this first call runs on the calling thread.
        consumer.accept(property.get());
        return this;
    }

    public Binding bindViewProperties(View view, BaseViewProperty[] properties) {
        for (BaseViewProperty property : properties) {
            property.bindView(view);
            // Each property is later unbound from the same view it was bound to.
            mUnbinders.add(() -> property.unbindView(view));
        }
        return this;
    }

    /**
     * Undoes every binding made so far.
     */
    public void unbind() {
        // Undo steps run first, then each list is detached so its later changes no longer reach an
        // adapter; the adapters stay on their RecyclerViews showing 0 items. A second unbind finds
        // both collections empty and does nothing.
        for (Runnable unbinder : mUnbinders) {
            unbinder.run();
        }
        mUnbinders.clear();
        for (ItemAdapter<?> adapter : mAdapters.values()) {
            adapter.setList(null);
        }
        mAdapters.clear();
    }

    @SuppressWarnings("unchecked")
    private <T> ItemAdapter<T> adapterOf(RecyclerView recyclerView) {
        // Unchecked cast: the adapter was created for whatever T the first call used for this
        // RecyclerView.
        ItemAdapter<T> adapter = (ItemAdapter<T>) mAdapters.get(recyclerView);
        if (adapter == null) {
            adapter = new ItemAdapter<>();
            mAdapters.put(recyclerView, adapter);
        }
        return adapter;
    }

    /**
     * The views of one list item, and which item properties each of them shows.
     */
    public static class ItemBinding {

        private final View mItemView;
        /**
         * View id to its property keys; binding the same id again replaces the earlier keys.
         */
        private final SparseArray<String[]> mViewProperties = new SparseArray<>();

        ItemBinding(View itemView) {
            mItemView = itemView;
        }

        public View getItemView() {
            return mItemView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V findViewById(int id) {
            return (V) mItemView.findViewById(id);
        }

        /**
         * The view viewId shows the item's properties under propKeys (later keys win). A key
         * "prop_TAG_NAME" is read from the item's map entry of that key, else from its getter
         * getTagName()/tagName() or field tagName; a {@link Property} is read through get().
         */
        public void bindViewProperties(int viewId, String[] propKeys) {
            mViewProperties.put(viewId, propKeys);
        }

        void bind(Object item) {
            for (int i = 0; i < mViewProperties.size(); i++) {
                // Views are looked up on every bind, not cached; an id missing from this item's
                // layout is skipped.
                View view = mItemView.findViewById(mViewProperties.keyAt(i));
                if (view == null) {
                    continue;
                }
                for (String key : mViewProperties.valueAt(i)) {
                    applyToView(view, readProperty(item, key));
                }
            }
        }

        private static void applyToView(View view, Object value) {
            // A TextView shows any value as text (null as empty, a Boolean as "true" or "false");
            // other views react only to a Boolean, true to VISIBLE and false to GONE, and ignore
            // every other value.
            if (view instanceof TextView) {
                ((TextView) view).setText(value == null ? "" : String.valueOf(value));
            } else if (value instanceof Boolean) {
                view.setVisibility((Boolean) value ? View.VISIBLE : View.GONE);
            }
        }

        static Object readProperty(Object item, String key) {
            if (item == null) {
                return null;
            }
            // Map items use the key as given, with no prefix stripping or case change; a missing
            // entry reads as null.
            if (item instanceof Map) {
                return unwrap(((Map<?, ?>) item).get(key));
            }
            // Example: "prop_TAG_NAME" becomes "TAG_NAME", then name "tagName" and getter
            // "getTagName". A key that yields an empty name, such as "prop_", makes charAt(0)
            // throw.
            String name = toCamelCase(key.startsWith("prop_") ? key.substring(5) : key);
            String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // Walks from the item's class up to Object, excluding it, trying in each class the
            // getter, then a method called name, then a field; declared members only, so private
            // ones count and a subclass's field is found before a superclass's getter.
            for (Class<?> c = item.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (String methodName : new String[]{getter, name}) {
                    try {
                        Method method = c.getDeclaredMethod(methodName);
                        method.setAccessible(true);
                        return unwrap(method.invoke(item));
                    } catch (NoSuchMethodException ignored) {
                    } catch (Exception e) {
                        // Any failure other than a missing member, such as the getter throwing,
                        // ends the search with null instead of trying the next candidate.
                        Log.w(TAG, "read " + key + " failed", e);
                        return null;
                    }
                }
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return unwrap(field.get(item));
                } catch (NoSuchFieldException ignored) {
                } catch (Exception e) {
                    Log.w(TAG, "read " + key + " failed", e);
                    return null;
                }
            }
            Log.w(TAG, "no property " + key + " on " + item.getClass().getName());
            return null;
        }

        private static Object unwrap(Object value) {
            // Only one level is unwrapped: a Property holding another Property yields the inner
            // Property itself.
            return value instanceof Property ? ((Property<?>) value).get() : value;
        }

        /** "TAG_NAME" -> "tagName" */
        private static String toCamelCase(String key) {
            StringBuilder sb = new StringBuilder();
            boolean upper = false;
            for (char ch : key.toCharArray()) {
                if (ch == '_') {
                    // An underscore raises the next letter only once some output exists, so
                    // leading underscores vanish: "_ID" gives "id".
                    upper = sb.length() > 0;
                } else {
                    // Every other letter is lower-cased, so an already camel-cased key loses its
                    // capitals: "tagName" gives "tagname" and getter "getTagname".
                    sb.append(upper ? Character.toUpperCase(ch) : Character.toLowerCase(ch));
                    upper = false;
                }
            }
            return sb.toString();
        }
    }

    /**
     * Keeps the ItemBinding made for its view so each onBindViewHolder can fill the same views
     * again.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        final ItemBinding mBinding;

        ItemHolder(ItemBinding binding) {
            super(binding.getItemView());
            mBinding = binding;
        }
    }

    private static class ItemAdapter<T> extends RecyclerView.Adapter<ItemHolder> implements ListObserver<T> {

        private ObservableList<T> mList;
        private int mLayoutId;
        private ItemViewBinder mViewBinder;
        ItemClickHandler<T> mClickHandler;

        void setList(ObservableList<T> list) {
            // Setting the same list again changes nothing and sends no refresh.
            if (mList == list) {
                return;
            }
            if (mList != null) {
                // The old list is unregistered first so it no longer sends changes to this
                // adapter.
                mList.unregister(this);
            }
            mList = list;
            if (list != null) {
                list.register(this);
            }
            // Full refresh, since positions of the old and new lists are unrelated.
            notifyDataSetChanged();
        }

        void setItemView(int layoutId, ItemViewBinder binder) {
            mLayoutId = layoutId;
            mViewBinder = binder;
            notifyDataSetChanged();
        }

        @Override
        public void onChanged(ObservableList<T> source, ListChangeEvent<T> change) {
            if (!UtilsCore.isMainThread()) {
                // off the UI thread the exact range may be stale by the time it is applied
                UtilsCore.getMainHandler().post(this::notifyDataSetChanged);
                return;
            }
            // Without a layout getItemCount reports 0, so a range notice would disagree with the
            // count; a full refresh keeps them consistent.
            if (mLayoutId == 0) {
                notifyDataSetChanged();
                return;
            }
            switch (change.getType()) {
                case ListChangeEvent.TYPE_ADD:
                    notifyItemRangeInserted(change.getPosition(), change.getCount());
                    break;
                case ListChangeEvent.TYPE_REMOVE:
                    notifyItemRangeRemoved(change.getPosition(), change.getCount());
                    break;
                case ListChangeEvent.TYPE_UPDATE:
                    notifyItemRangeChanged(change.getPosition(), change.getCount());
                    break;
                // Any other event type falls back to a full refresh.
                default:
                    notifyDataSetChanged();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Items count only when both a list and a layout are set; otherwise the RecyclerView
            // shows nothing.
            return mList == null || mLayoutId == 0 ? 0 : mList.size();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is unused: every item inflates the one layout set by
            // bindItemSingleTypeView.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            ItemHolder holder = new ItemHolder(new ItemBinding(itemView));
            if (mViewBinder != null) {
                // The binder runs once per created view, declaring its views and keys;
                // onBindViewHolder reuses that declaration for every item the view shows.
                mViewBinder.onBindItemView(holder.mBinding);
            }
            itemView.setOnClickListener(v -> {
                // Position and item are read at click time; the NO_POSITION and size checks skip a
                // click on a view being removed or on a list that shrank before the refresh.
                int position = holder.getAdapterPosition();
                if (mClickHandler != null && mList != null
                        && position != RecyclerView.NO_POSITION && position < mList.size()) {
                    mClickHandler.onItemClick(v, position, mList.get(position));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // mList is non-null here because getItemCount returns 0 without it.
            holder.mBinding.bind(mList.get(position));
        }
    }
}
