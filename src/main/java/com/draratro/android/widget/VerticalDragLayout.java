/*
 * Lets the finger drag this layout downward and then animates it either off the bottom or back to
 * the top, reporting progress and the final position to a ScrollListener. When the listener asks
 * for it, onInterceptTouchEvent claims a gesture only once it moves clearly downward. onTouchEvent
 * then follows the finger by setting Y, tracks velocity, and on release picks the slide-down or
 * slide-up animation. The layout is its own animation listener, so progress is reported during
 * animations too, and onScrollFinish gets the status set when that animation started. The height
 * from the last measure is the slide-down distance.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import com.weltezo.android.widget.ease.EaseInterpolators;

public class VerticalDragLayout extends LinearLayout implements ViewPropertyAnimatorListener,
        ViewPropertyAnimatorUpdateListener {

    public static final String TAG = "VerticalDragLayout";

    /**
     * 当前状态是向上悬浮
     */
    public static final int STATUS_SCROLL_UP = 0;
    /**
     * 当前状态是向下滑动到底部
     */
    public static final int STATUS_SCROLL_DOWN = 1;

    //通过普通的滑动（手指松开屏幕后，视图向下运动的时间）
    private static final int DURATION_SCROLL_DOWN = 350;

    //通过普通的滑动（手指松开屏幕后，视图向上运动的时间）
    private static final int DURATION_SCROLL_UP = 200;

    //最小的fling速度
    private static final int MINIMUM_FLING_VELOCITY = 800;

    //被认为是手指滑动的最小距离
    private static final int MINIMUM_TOUCH_SLOP = 10;

    /**
     * While null, nothing is intercepted and no progress or finish is reported.
     */
    private ScrollListener mScrollListener;

    //原点的原始坐标,相对于Window左上角
    private int mDownRawY;

    private int mDownRawX;

    /**
     * Taken from the last height measure spec rather than getHeight(); it is the translation
     * target of a slide down.
     */
    private int mViewHeight;

    /**
     * Status of the most recent animation, set right after it starts and read by onAnimationEnd.
     */
    private int mStatus;

    /**
     * Raw screen Y of the last down, the origin for drag offsets; screen coordinates keep it
     * steady while the view itself moves.
     */
    private float mDownY;

    /**
     * Set once a downward drag is recognised and cleared on each down, up and cancel.
     */
    private boolean mIsBeingDragged;
    private VelocityTracker mVelocityTracker;

    public VerticalDragLayout(Context context) {
        super(context);
    }

    public VerticalDragLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalDragLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    /**
     * A new gesture clears old samples so the previous gesture cannot skew the release velocity.
     */
    private void initVelocityTrackerMovement(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
    }

    private void addVelocityTrackerMovement(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Units are pixels per second because of the 1000 argument; positive values mean downward.
     */
    private int computeAndGetYVelocity() {
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            return (int) mVelocityTracker.getYVelocity();
        } else {
            return 0;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mScrollListener != null && mScrollListener.shouldIntercept()) {
            // Once a drag is claimed, every later move is intercepted without checking the slop
            // again.
            if (ev.getAction() == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
                return true;
            }
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownRawY = (int) ev.getRawY();
                    mDownRawX = (int) ev.getRawX();

                    mDownY = ev.getRawY();
                    mIsBeingDragged = false;
                    // Keeps ancestors from taking the gesture so this layout can watch its moves.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mIsBeingDragged = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int tempY = (int) ev.getRawY();
                    int tempX = (int) ev.getRawX();

                    int deltaX = Math.abs(tempX - mDownRawX);
                    int diffY = tempY - mDownRawY;

                    // Needs a mostly vertical downward move: with 5 px sideways, diffY must exceed
                    // (5+10)*2 = 30 px; upward moves never qualify.
                    if (diffY > 0 && Math.abs(diffY) > (deltaX + MINIMUM_TOUCH_SLOP) * 2) {
                        mIsBeingDragged = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    break;

                default:
                    break;
            }

            return mIsBeingDragged;
        } else {
            // Not intercepting, but the parent is still held off for as long as the finger is
            // down.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initVelocityTrackerMovement(event);
                mDownY = event.getRawY();

                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                addVelocityTrackerMovement(event);
                // Clamped at 0 so the layout can never be dragged above its resting place.
                float diffY = Math.max(event.getRawY() - mDownY, 0);
                if (diffY > 0 || getY() > 0) {
                    // Dropping the listener before cancelling keeps a cancelled slide from sending
                    // onScrollFinish while the finger takes over.
                    ViewCompat.animate(this).setListener(null).cancel();
                    setY(diffY);
                    if (mScrollListener != null) {
                        // Progress is Y over height, so 300 px down in a 1200 px layout gives
                        // 0.25.
                        mScrollListener.onScrollChange(getY() * 1.0f / getHeight());
                    }
                } else if (getY() <= 0) {
                    if (mScrollListener != null) {
                        // Sent on every such move while the layout rests at the top and the finger
                        // is not below its down point.
                        mScrollListener.onScrollFinish(STATUS_SCROLL_UP);
                    }
                }

                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Nothing animates if the layout was not moved. A downward release faster than
                // 800 px/s slides down; slower or upward releases go back up.
                if (getY() > 0) {
                    int yVel = computeAndGetYVelocity();
                    // Velocity is read before the tracker is released; the next down obtains a
                    // fresh one.
                    recycleVelocityTracker();
                    if (yVel > MINIMUM_FLING_VELOCITY) {
                        animScrollDown();
                    } else {
                        animScrollUp();
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;

        }
        // Only up, cancel and other actions reach here, and they report handled only while the
        // layout sits at the top.
        return getY() <= 0;
    }

    private void animScrollDown() {
        // Slides down by the measured height in 350 ms, sending progress through
        // onAnimationUpdate.
        ViewCompat
                .animate(this)
                .setDuration(DURATION_SCROLL_DOWN)
                .setInterpolator(input -> EaseInterpolators.SCROLL_INTERPOLATOR.getInterpolation(input))
                .setUpdateListener((ViewPropertyAnimatorUpdateListener) this)
                .setListener((ViewPropertyAnimatorListener) this)
                .translationY(mViewHeight)
                .start();
        // Set after start, before the end callback can run and read it.
        mStatus = STATUS_SCROLL_DOWN;
    }

    private void animScrollUp() {
        // Slides back to translation 0 in 200 ms with the same easing and listeners.
        ViewCompat
                .animate(this)
                .setDuration(DURATION_SCROLL_UP)
                .setInterpolator(input -> EaseInterpolators.SCROLL_INTERPOLATOR.getInterpolation(input))
                .setUpdateListener((ViewPropertyAnimatorUpdateListener) this)
                .setListener((ViewPropertyAnimatorListener) this)
                .translationY(0)
                .start();
        mStatus = STATUS_SCROLL_UP;
    }


    /**
     * Starts the same slide down as a fast downward release, without any touch.
     */
    public void slideDown() {
        animScrollDown();
    }


    /**
     * shouldIntercept is asked on every intercept event, so its answer may change between
     * gestures.
     */
    public interface ScrollListener {
        //是否拦截触摸事件
        boolean shouldIntercept();

        void onScrollChange(float progress);

        void onScrollFinish(int status);
    }

    @Override
    public void onAnimationStart(View view) {

    }

    @Override
    public void onAnimationEnd(View view) {
        if (mScrollListener != null) {
            // Reports the status set when the animation started, not derived from the final
            // position.
            mScrollListener.onScrollFinish(mStatus);
        }
    }

    @Override
    public void onAnimationCancel(View view) {

    }

    @Override
    public void onAnimationUpdate(View view) {
        if (mScrollListener != null) {
            // Same Y over height ratio as during a drag, so progress runs smoothly into the
            // animation.
            mScrollListener.onScrollChange(getY() * 1.0f / getHeight());
        }
    }

}
