package com.au.vm.view;

import android.view.View;

import com.au.vm.Property;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A property shown by views: each bound view shows the value, and a view that changes it (e.g. a
 * swipe) writes it back.
 */
public abstract class BaseViewProperty<T> extends Property<T> {

    private final List<View> mViews = new CopyOnWriteArrayList<>();

    public BaseViewProperty(T value) {
        super(value);
    }

    public void bindView(View view) {
        if (view == null || mViews.contains(view)) {
            return;
        }
        mViews.add(view);
        onBindView(view);
        applyToView(view, get());
    }

    public void unbindView(View view) {
        if (mViews.remove(view)) {
            onUnbindView(view);
        }
    }

    @Override
    protected void onValueChanged(T value) {
        for (View view : mViews) {
            applyToView(view, value);
        }
        super.onValueChanged(value);
    }

    @Override
    public void unbindAll() {
        super.unbindAll();
        for (View view : mViews) {
            onUnbindView(view);
        }
        mViews.clear();
    }

    /** start listening to the view's own changes */
    protected abstract void onBindView(View view);

    /** stop listening to the view */
    protected abstract void onUnbindView(View view);

    /** show value in the view */
    protected abstract void applyToView(View view, T value);
}
