/*
 * RecyclerView that takes no touch input: dispatchTouchEvent returns false without calling super,
 * so neither the list nor its item views see any event.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 不响应任何触摸事件的 RecyclerView
 */

public class BlockRecyclerView extends RecyclerView {

    public BlockRecyclerView(@NonNull Context context) {
        super(context);
    }

    public BlockRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false on the down event reports the gesture as unhandled, so the parent gets
        // to handle it instead.
        return false;
    }
}
