/*
 * Keeps its own copy of the items and builds one tag view per position through getView. setData
 * replaces the copy and notifies the single package-level listener, which TagFlowLayout uses to
 * rebuild its children.
 */
package com.draratro.android.widget.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the tag views of a {@link TagFlowLayout}; setData shows a new list.
 */
public abstract class TagAdapter<T> {
    /**
     * setData copies the caller's list into this one, so later changes to the caller's list show
     * only after another setData.
     */
    private final List<T> mData = new ArrayList<>();
    private OnDataChangedListener mOnDataChangedListener;

    interface OnDataChangedListener {
        void onChanged();
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void setData(List<T> data) {
        mData.clear();
        // A null list just empties the adapter.
        if (data != null) {
            mData.addAll(data);
        }
        if (mOnDataChangedListener != null) {
            mOnDataChangedListener.onChanged();
        }
    }

    public int getCount() {
        return mData.size();
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        mOnDataChangedListener = listener;
    }
}
