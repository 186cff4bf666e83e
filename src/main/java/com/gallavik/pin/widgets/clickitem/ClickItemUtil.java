/*
 * Gives any View press feedback: the constructor installs a touch listener that shrinks the view
 * to 96% over 150 ms on touch-down and restores full size over 200 ms on lift, cancel or a drag
 * beyond the touch slop. The host view calls release when it is detached, so an unfinished scale
 * animation is cancelled. The listener returns false, so the view's own touch handling and click
 * callbacks still run after it.
 */
package com.gallavik.pin.widgets.clickitem;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.weltezo.android.widget.ease.EaseInterpolators;

/**
 * 按下时缩小目标 View,抬起、取消或移出触摸阈值时恢复原大小
 */
public class ClickItemUtil<T extends View> {

    private T targetView;
    private float downX;
    private float downY;
    private int touchSlop;
    private boolean isShrinkAnimRunning;
    private boolean isRestoreAnimRunning;
    /**
     * Scale factor and duration in ms of the press animation; the restore always targets 1.0 over
     * 200 ms.
     */
    private float shrinkScale = 0.96f;
    private int shrinkDuration = 150;

    public ClickItemUtil(T targetView) {
        this.targetView = targetView;
        // Reading the context requires a constructed view, which holds when a view's field
        // initialiser creates this helper.
        touchSlop = ViewConfiguration.get(this.targetView.getContext()).getScaledTouchSlop();

        // Replaces any touch listener already set on the view, and a listener set on the view
        // later would replace this one.
        this.targetView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();

                        startShrinkAnim();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveDistance = getDistance(event.getX(), event.getY(), downX, downY);
                        // Moving more than touchSlop pixels from the down point restores the size
                        // early, so a drag does not leave the view shrunk.
                        if (moveDistance > touchSlop) {
                            startRestoreAnim();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        startRestoreAnim();
                        downX = -1f;
                        downY = -1f;
                        break;
                }
                return false;
            }
        });
    }

    private void startShrinkAnim() {
        if (isShrinkAnimRunning) {
            return;
        }
        isShrinkAnimRunning = true;
        // Cancelling first lets the new animation start from the current scale rather than waiting
        // for the previous one to end.
        cancelAnim();
        targetView.animate().scaleX(shrinkScale).scaleY(shrinkScale)
                  .setDuration(shrinkDuration)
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
        targetView.animate().scaleX(1.0f).scaleY(1.0f)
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
        targetView.animate().cancel();
        isShrinkAnimRunning = false;
        isRestoreAnimRunning = false;
    }

    private float getDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Each host view in this package calls this from onDetachedFromWindow.
     */
    public void release() {
        cancelAnim();
    }
}
