/*
 * Keeps a ViewPager's page index and a property in step both ways. Binding a pager adds a listener
 * that passes each selected page to set, and every new value moves all bound pagers to that page
 * without animation. The listener made for each pager is remembered so that unbinding removes the
 * same one.
 */
package com.au.vm.view.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.au.vm.view.BaseViewProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Ready-made view properties.
 */
public final class ViewProperty {

    private ViewProperty() {
    }

    /**
     * A ViewPager's current item: setting it moves the pager, a page selected by the user sets it.
     */
    public static class PagerIndex extends BaseViewProperty<Integer> {

        /**
         * One listener per bound view, so onUnbindView can remove exactly the one that onBindView
         * added.
         */
        private final Map<View, ViewPager.OnPageChangeListener> mListeners = new HashMap<>();

        public PagerIndex(int index) {
            super(index);
        }

        @Override
        protected void onBindView(View view) {
            ViewPager pager = (ViewPager) view;
            ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    set(position);
                }
            };
            mListeners.put(view, listener);
            pager.addOnPageChangeListener(listener);
        }

        @Override
        protected void onUnbindView(View view) {
            ViewPager.OnPageChangeListener listener = mListeners.remove(view);
            if (listener != null) {
                ((ViewPager) view).removeOnPageChangeListener(listener);
            }
        }

        @Override
        protected void applyToView(View view, Integer value) {
            ViewPager pager = (ViewPager) view;
            // Skipping the page already shown keeps a user's selection from being pushed back into
            // the pager that reported it; a null value leaves the pager alone.
            if (value != null && pager.getCurrentItem() != value) {
                pager.setCurrentItem(value, false);
            }
        }
    }
}
