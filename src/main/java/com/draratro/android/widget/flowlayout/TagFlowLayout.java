/*
 * Builds its children from a TagAdapter. setAdapter registers changeAdapter as the adapter's data
 * listener and runs it once, and every later setData runs it again. Each rebuild removes all
 * views, then adds one view per item with a click listener that passes the item's position to the
 * tag-click listener.
 */
package com.draratro.android.widget.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * {@link FlowLayout} filled from a {@link TagAdapter}; a tap on a tag goes to the
 * {@link OnTagClickListener} with its position.
 */
public class TagFlowLayout extends FlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter mAdapter;
    private OnTagClickListener mOnTagClickListener;

    public TagFlowLayout(Context context) {
        this(context, null);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter adapter) {
        mAdapter = adapter;
        if (adapter != null) {
            // From here on, each setData call on this adapter rebuilds the layout.
            adapter.setOnDataChangedListener(this::changeAdapter);
        }
        // This also runs for a null adapter, which only empties the layout.
        changeAdapter();
    }

    public TagAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    @SuppressWarnings("unchecked")
    private void changeAdapter() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View tagView = mAdapter.getView(this, i, mAdapter.getItem(i));
            // The index is captured at build time. This stays correct because any data change
            // rebuilds every view.
            final int position = i;
            tagView.setOnClickListener(v -> {
                // The listener is read at click time, so a listener set after setAdapter still
                // receives clicks.
                if (mOnTagClickListener != null) {
                    mOnTagClickListener.onTagClick(v, position, TagFlowLayout.this);
                }
            });
            addView(tagView);
        }
    }
}
