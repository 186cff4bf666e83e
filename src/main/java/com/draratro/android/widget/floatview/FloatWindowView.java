/*
 * Adds finger dragging to a FloatWindow built with draggable true, by putting a touch listener on
 * the content view. On down it records the raw touch point and the window's x and y. A drag starts
 * only once the finger moves past the system touch slop; after that the window is moved by the
 * finger's offset, and start, move and drop are reported as DragEvents. Until the slop is crossed
 * the listener returns false, so a plain tap still reaches the content.
 */
package com.draratro.android.widget.floatview;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.draratro.android.widget.DragEvent;

/**
 * Float window that the user can drag around with a finger (when created draggable). The drag
 * moves the window and is reported to the {@link OnDragListener}; a touch that does not move
 * stays a click of the content.
 */
public abstract class FloatWindowView extends FloatWindow {

    public interface OnDragListener {
        void onDrag(View v, DragEvent event);
    }

    private final boolean mDraggable;
    private OnDragListener mOnDragListener;

    private float mDownRawX;
    private float mDownRawY;
    private int mDownX;
    private int mDownY;
    private boolean mDragging;

    public FloatWindowView(boolean draggable) {
        mDraggable = draggable;
    }

    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void setContentView(View view) {
        super.setContentView(view);
        if (view != null && mDraggable) {
            view.setOnTouchListener(this::onContentTouch);
        }
    }

    private boolean onContentTouch(View v, MotionEvent event) {
        // Only a view laid out directly in a window carries WindowManager.LayoutParams. Any other
        // view is left to its normal touch handling.
        if (!(v.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return false;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = params.x;
                mDownY = params.y;
                mDragging = false;
                // Returns false on down so the content's own press and click handling still see
                // the gesture.
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (!mDragging) {
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    // Below the slop on both axes the touch is still a tap. For example, with a
                    // slop of 24 px, a move of (10, 20) is ignored and a move of (10, 30) starts a
                    // drag.
                    if (Math.abs(dx) < slop && Math.abs(dy) < slop) {
                        return false;
                    }
                    mDragging = true;
                    // Once dragging begins, the pressed state and any pending long press are
                    // cancelled, so the content neither stays highlighted nor fires a long click.
                    v.setPressed(false);
                    v.cancelLongPress();
                    notifyDrag(v, DragEvent.Action.DRAG_START);
                }
                // x and y count from the edge the gravity names
                int x = (params.gravity & Gravity.RIGHT) == Gravity.RIGHT ? mDownX - (int) dx : mDownX + (int) dx;
                // For example, with BOTTOM gravity, dragging up by 50 px (dy = -50) raises y from
                // 100 to 150.
                int y = (params.gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? mDownY - (int) dy : mDownY + (int) dy;
                moveTo(x, y);
                notifyDrag(v, DragEvent.Action.DRAG_MOVE);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Returning true for a finished drag keeps the up event from the content, so the
                // drag does not end as a click.
                if (mDragging) {
                    mDragging = false;
                    notifyDrag(v, DragEvent.Action.DRAG_DROP);
                    return true;
                }
                return false;
            default:
                // Other actions, such as extra pointers, are consumed only while a drag is in
                // progress.
                return mDragging;
        }
    }

    private void notifyDrag(View v, DragEvent.Action action) {
        if (mOnDragListener != null) {
            mOnDragListener.onDrag(v, new DragEvent(action));
        }
    }
}
