/*
 * Lays out children like a plain LinearLayout but takes no part in touch handling: touches reach
 * neither the layout nor its children, and the parent is told each one was not handled.
 */
package com.gallavik.pin.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class DisableTouchLinearLayout extends LinearLayout {
    public DisableTouchLinearLayout(Context context) {
        super(context);
    }

    public DisableTouchLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableTouchLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DisableTouchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Without a call to super, no child gets the event; returning false makes the parent stop
        // sending the rest of this gesture here.
        return false;
    }
}
