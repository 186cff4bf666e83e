/*
 * Sits between the decor view and the activity's content, which attachTo moves into it.
 * onInterceptTouchEvent decides from the first moves whether a rightward drag starts; from then on
 * onTouchEvent turns finger movement into mOffset, the content's translationX. dispatchDraw paints
 * the previous activity's decor into the uncovered strip left of the content, plus an edge shadow.
 * On release, settle animates mOffset to the full width, which finishes the activity, or back to
 * 0. The previous activity comes from the helper's stack, and without one no swipe starts.
 */
package com.weltezo.android.widget.parallaxbacklayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Wraps an activity's content: a drag to the right moves the content with the finger and draws
 * the previous activity behind it, shifted by a third of the remaining distance. Released past a
 * third of the width (or flung), the page slides out and the activity finishes; otherwise it
 * slides back.
 */
@SuppressLint("ViewConstructor")
class ParallaxBackLayout extends FrameLayout {
    private static final int EDGE_SIZE_DP = 24;
    private static final int SHADOW_WIDTH_DP = 12;
    private static final int FLING_VELOCITY_DP = 600;

    private final Activity mActivity;
    private final ParallaxBackHelper mHelper;
    private final ParallaxBack.EdgeMode mEdgeMode;
    private final int mTouchSlop;
    private final int mEdgeSize;
    private final int mFlingVelocity;
    private final Drawable mShadow;
    private final int mShadowWidth;

    private View mContent;
    private boolean mEnable = true;
    private boolean mDragging;
    private boolean mEdgeTouched;
    private float mDownX;
    private float mDownY;
    private float mOffset;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;

    ParallaxBackLayout(Activity activity, ParallaxBackHelper helper, ParallaxBack.EdgeMode edgeMode) {
        super(activity);
        mActivity = activity;
        mHelper = helper;
        mEdgeMode = edgeMode;
        // Sizes are given in dp and scaled to px: at density 3 the edge zone is 72 px, the fling
        // threshold 1800 px/s and the shadow 36 px.
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        mEdgeSize = (int) (EDGE_SIZE_DP * density);
        mFlingVelocity = (int) (FLING_VELOCITY_DP * density);
        mShadowWidth = (int) (SHADOW_WIDTH_DP * density);
        // RIGHT_LEFT puts the first, darker colour at the right end, which drawPreviousPage places
        // against the content's left edge.
        mShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0x33000000, 0x00000000});
        setWillNotDraw(false);
    }

    /**
     * Moves the decor's content into this layout. The window background goes onto the content,
     * so the page below shows where the content has moved away.
     */
    void attachTo(ViewGroup decor, View content) {
        mContent = content;
        Drawable windowBackground = decor.getBackground();
        // A view that has a parent can't be added elsewhere, so it leaves the decor first.
        decor.removeView(content);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (content.getBackground() == null && windowBackground != null) {
            content.setBackground(windowBackground);
        }
        // The decor is made transparent so the strip uncovered by the moved content shows only
        // what dispatchDraw paints there.
        decor.setBackground(new ColorDrawable(Color.TRANSPARENT));
        decor.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void setEnable(boolean enable) {
        mEnable = enable;
        // Turning the swipe off mid-drag snaps the content back without animation.
        if (!enable && mOffset != 0) {
            setOffset(0);
        }
    }

    private boolean canSwipe() {
        return mEnable && mContent != null && mHelper.getPreviousActivity(mActivity) != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // In EDGE mode the touch must land within the edge zone, for example x at most 72
                // px at density 3.
                mEdgeTouched = mEdgeMode == ParallaxBack.EdgeMode.FULLSCREEN || mDownX <= mEdgeSize;
                trackVelocity(ev, true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mEdgeTouched) {
                    trackVelocity(ev, false);
                    float dx = ev.getX() - mDownX;
                    float dy = Math.abs(ev.getY() - mDownY);
                    // Only a rightward move beyond the slop that is clearly more horizontal than
                    // vertical starts a drag: with slop 24, dx 40 and dy 20 pass (40 > 30), but dy
                    // 30 does not (45 > 40).
                    if (dx > mTouchSlop && dx > dy * 1.5f) {
                        mDragging = true;
                        // Resetting the anchor makes the offset start from 0 instead of jumping by
                        // the slop; ancestors are then kept from taking the gesture.
                        mDownX = ev.getX();
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mEdgeTouched = false;
                break;
            default:
                break;
        }
        // Returning true makes the children get CANCEL and sends the rest of the gesture to
        // onTouchEvent.
        return mDragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mDragging) {
            boolean handled = super.onTouchEvent(event);
            // Returning true keeps the rest of the gesture coming here, where the same detection
            // used in interception decides when mDragging turns on.
            if (mEdgeTouched && canSwipe()) {
                // No child took the gesture, so watch for the drag here.
                onInterceptTouchEvent(event);
                return true;
            }
            return handled;
        }
        trackVelocity(event, false);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The content moves by the change since the last event, and the clamp at 0 keeps
                // it from passing its start position to the left.
                setOffset(Math.max(0, mOffset + event.getX() - mDownX));
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                float velocity = 0;
                if (mVelocityTracker != null) {
                    // Velocity is in px per second, the same unit as mFlingVelocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    velocity = mVelocityTracker.getXVelocity();
                }
                // Only an UP may close; a CANCEL always slides back. At width 1080 and density 3,
                // offset 400 (> 360) closes, and offset 200 closes only if flung faster than 1800
                // px/s.
                boolean close = event.getActionMasked() == MotionEvent.ACTION_UP
                        && (mOffset > getWidth() / 3f || velocity > mFlingVelocity);
                settle(close);
                break;
            default:
                break;
        }
        return true;
    }

    private void trackVelocity(MotionEvent event, boolean reset) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (reset) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
    }

    private void settle(final boolean close) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        float target = close ? getWidth() : 0;
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(200);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(animation -> setOffset((Float) animation.getAnimatedValue()));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (close && !mActivity.isFinishing()) {
                    mActivity.finish();
                    // The page has already slid out, so no window transition is played on top of
                    // it.
                    mActivity.overridePendingTransition(0, 0);
                }
            }
        });
        mAnimator.start();
    }

    private void setOffset(float offset) {
        mOffset = offset;
        if (mContent != null) {
            mContent.setTranslationX(offset);
        }
        // Redraws so dispatchDraw repaints the previous page for the new offset.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mOffset > 0) {
            // The previous page is drawn before the children, so the content stays on top of it.
            drawPreviousPage(canvas);
        }
        super.dispatchDraw(canvas);
    }

    private void drawPreviousPage(Canvas canvas) {
        Activity previous = mHelper.getPreviousActivity(mActivity);
        if (previous == null || previous.getWindow() == null) {
            return;
        }
        View previousDecor = previous.getWindow().getDecorView();
        int width = getWidth();
        canvas.save();
        // Only the uncovered strip, from 0 to the offset, is painted.
        canvas.clipRect(0, 0, (int) mOffset, getHeight());
        // The previous page starts a third of the width to the left and reaches 0 as the offset
        // reaches the width: width 1080 and offset 540 give a shift of -180.
        canvas.translate((mOffset - width) / 3f, 0);
        previousDecor.draw(canvas);
        canvas.restore();

        int left = (int) mOffset - mShadowWidth;
        mShadow.setBounds(left, 0, (int) mOffset, getHeight());
        mShadow.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            // Cleared so trackVelocity obtains a new tracker if the layout is attached again.
            mVelocityTracker = null;
        }
    }
}
