package com.weltezo.android.widget.avatar;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds child views (e.g. a row of overlapping avatars) to a container in one go. add() makes a
 * view the current one; size() and leftMargin() apply to the current view; apply() adds all
 * pending views to the container, in order, with those sizes and margins.
 */
public class AvatarBuilder {
    private final ViewGroup mContainer;
    private final List<Entry> mEntries = new ArrayList<>();
    private Entry mCurrent;

    private static class Entry {
        final View view;
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int leftMargin;

        Entry(View view) {
            this.view = view;
        }
    }

    AvatarBuilder(ViewGroup container) {
        mContainer = container;
    }

    public AvatarBuilder add(View view) {
        mCurrent = new Entry(view);
        mEntries.add(mCurrent);
        return this;
    }

    /**
     * Square size in px of the current view.
     */
    public AvatarBuilder size(int size) {
        if (mCurrent != null) {
            mCurrent.width = size;
            mCurrent.height = size;
        }
        return this;
    }

    public AvatarBuilder leftMargin(int leftMargin) {
        if (mCurrent != null) {
            mCurrent.leftMargin = leftMargin;
        }
        return this;
    }

    public void apply() {
        if (mContainer == null) {
            mEntries.clear();
            return;
        }
        for (Entry entry : mEntries) {
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(entry.width, entry.height);
            lp.leftMargin = entry.leftMargin;
            // The container converts these to its own layout params, margins kept.
            mContainer.addView(entry.view, lp);
        }
        mEntries.clear();
        mCurrent = null;
    }
}
