package com.draratro.android.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draratro.android.widget.HollowFrameLayout;

/**
 * Guide overlay with a hole: a tap in the hole goes through to the view under it, a tap elsewhere
 * stays on the overlay. Either way the click listener learns where the tap was. The hole is in
 * window coordinates.
 */
public class TouchThroughHollowFrameLayout extends HollowFrameLayout {
    private final int[] mLocation = new int[2];
    private ClickListener mClickListener;

    public TouchThroughHollowFrameLayout(@NonNull Context context) {
        super(context);
    }

    public TouchThroughHollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    private boolean isInHollow(MotionEvent event) {
        if (mHollowRect == null) {
            return false;
        }
        getLocationInWindow(mLocation);
        return mHollowRect.contains(mLocation[0] + event.getX(), mLocation[1] + event.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean inside = isInHollow(event);
        int action = event.getActionMasked();
        // in the hole only the down event arrives, since it is not consumed
        if (action == (inside ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP) && mClickListener != null) {
            mClickListener.onClick(inside);
        }
        // not consumed in the hole, so the touch reaches the view beneath
        return !inside;
    }

    public interface ClickListener {
        void onClick(boolean inside);
    }
}
