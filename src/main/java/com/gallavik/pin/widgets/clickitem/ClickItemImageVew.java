/*
 * Image view that runs its own press feedback instead of using ClickItemUtil: a touch-down scales
 * it to 80% over 150 ms, and lifting, cancelling or dragging past the touch slop scales it back to
 * full size over 200 ms. onTouchEvent records the down point and picks the animation, then passes
 * the event on to the superclass. Both animations call cancelAnim first, which also runs on
 * detach.
 */
package com.gallavik.pin.widgets.clickitem;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

import com.weltezo.android.widget.ease.EaseInterpolators;

public class ClickItemImageVew extends AppCompatImageView {

    private float mDownX;
    private float mDownY;
    /**
     * Distance in pixels a finger may drift from the down point before the press counts as
     * abandoned; each constructor reads it from ViewConfiguration.
     */
    private int mTouchSlop;
    private boolean isShrinkAnimRunning;
    private boolean isRestoreAnimRunning;

    public ClickItemImageVew(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ClickItemImageVew(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ClickItemImageVew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only these four raw action codes are handled; any other code, such as a second pointer
        // going down, falls through untouched.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();

                startShrinkAnim();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveDistance = getDistance(event.getX(), event.getY(), mDownX, mDownY);
                // For example, down at (10, 10) and a move to (13, 14) gives a distance of 5, so
                // with a slop of 8 the view stays shrunk.
                if (moveDistance > mTouchSlop) {
                    startRestoreAnim();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startRestoreAnim();
                // Set to -1 once the gesture ends; the next ACTION_DOWN overwrites both before any
                // move is measured.
                mDownX = -1f;
                mDownY = -1f;
                break;
        }
        // Returning the superclass result keeps the image view's normal click and long-click
        // handling.
        return super.onTouchEvent(event);
    }

    private void startShrinkAnim() {
        if (isShrinkAnimRunning) {
            return;
        }
        isShrinkAnimRunning = true;
        // Cancelling first lets the shrink start from whatever scale the view has reached.
        cancelAnim();
        animate().scaleX(0.8f).scaleY(0.8f)
                 .setDuration(150)
                 .setInterpolator(EaseInterpolators.CLICK_SCALE)
                 .setInterpolator(EaseInterpolators.CLICK_SCALE)
                 .setListener(new AnimatorListenerAdapter() {
                     @Override
                     public void onAnimationEnd(Animator animation) {
                         super.onAnimationEnd(animation);
                         isShrinkAnimRunning = false;
                     }
                 })
                 .start();
    }

    private void startRestoreAnim() {
        if (isRestoreAnimRunning) {
            return;
        }
        isRestoreAnimRunning = true;
        cancelAnim();
        animate().scaleX(1.0f).scaleY(1.0f)
                 .setDuration(200)
                 .setInterpolator(EaseInterpolators.CLICK_SCALE)
                 .setListener(new AnimatorListenerAdapter() {
                     @Override
                     public void onAnimationEnd(Animator animation) {
                         super.onAnimationEnd(animation);
                         isRestoreAnimRunning = false;
                     }
                 })
                 .start();
    }

    private void cancelAnim() {
        animate().cancel();
        isShrinkAnimRunning = false;
        isRestoreAnimRunning = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a scale animation still running when the view is detached.
        cancelAnim();
    }

    private float getDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }
}
