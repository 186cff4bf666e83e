/*
 * Draws a three-point stroked path, start, middle and end, as a flat line or a V whose middle dips
 * 6dp below the ends. Sizes are fixed in onSizeChanged. Before either change method is called,
 * onDraw applies the default mode. After that, only the animated middle Y decides the shape. A new
 * animation starts from the current middle Y and cancels any running one.
 */
package com.weltezo.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.util.DensityUtil;
import com.gallavik.pin.R;

/**
 * 侧滑提醒ui,支持倒V和线两个状态切换
 */

public class SlideIndicateView extends View  {
    private static final int DEFAULT_HEIGHT = DensityUtil.dp(4.0F);
    /**
     * How far the middle point drops below the line in arrow mode.
     */
    private static final int DEFAULT_MAX_OFFSET = DensityUtil.dp(6.0F);
    private static final int DEFAULT_DURATION = 150;
    private int mStartX;
    private int mMiddleX;
    private int mEndX;
    private int mMiddleY;
    private int mNormalY;
    private int mMiddleTargetY;
    private int mHeight = DEFAULT_HEIGHT;
    private Paint mPaint;
    private Path mPath;
    private ValueAnimator mChangeYAnimator;
    private int mMode;

    @IntDef({Mode.LINE, Mode.ARROW})
    public @interface Mode {
        int LINE = 0;
        int ARROW = 1;
    }

    public SlideIndicateView(Context context) {
        this(context, null);
    }

    public SlideIndicateView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideIndicateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mHeight);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.default_text4));
        mPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The 2dp inset equals half the 4dp stroke, so the round caps stay inside the padding.
        mStartX = getPaddingStart() + DensityUtil.dp(2.0F);
        mMiddleX = (w - getPaddingStart() - getPaddingEnd()) / 2 + getPaddingStart();
        mEndX = w - getPaddingEnd() - DensityUtil.dp(2.0F);
        mMiddleY = mNormalY = getPaddingTop();
        // The two Y values the middle point animates between: the line at the top padding and the
        // arrow tip 6dp below it.
        mMiddleTargetY = mNormalY + DEFAULT_MAX_OFFSET;
    }

    /**
     * Set by the first changeToArrow or changeToLine call and never cleared, after which
     * setDefaultMode no longer affects drawing.
     */
    private boolean hasChange;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasChange) {
            if (mMode == Mode.ARROW) {
                // Jumps straight to the arrow shape without animating, so a view whose default
                // mode is arrow first appears as a V.
                mMiddleY = mMiddleTargetY;
            }
        }
        drawLine(canvas);
    }

    private void drawLine(Canvas canvas) {
        mPath.reset();
        mPath.moveTo(mStartX, mNormalY);
        mPath.lineTo(mMiddleX, mMiddleY);
        mPath.lineTo(mEndX, mNormalY);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * 切换到v模式
     */
    public void changeToArrow() {
        // The flag is set even when the early return below skips the animation.
        hasChange = true;
        if (mMiddleY == mMiddleTargetY) {
            return;
        }
        startAnimator(mMiddleY, mMiddleTargetY);
    }

    public void changeToLine() {
        hasChange = true;
        if (mMiddleY == mNormalY) {
            return;
        }
        startAnimator(mMiddleY, mNormalY);
    }

    public void setDefaultMode(@Mode int mode) {
        mMode = mode;
    }

    /**
     * 线开始动画, start ,end为像素值
     */
    private void startAnimator(int start, int end) {
        // Cancels a running animation so two listeners never write mMiddleY at once. Because start
        // is the current mMiddleY, an interrupted change continues from where it stopped.
        if (mChangeYAnimator != null && mChangeYAnimator.isRunning()) {
            mChangeYAnimator.cancel();
            mChangeYAnimator = null;
        }
        mChangeYAnimator = ValueAnimator.ofInt(start, end);
        mChangeYAnimator.setDuration(DEFAULT_DURATION);
        mChangeYAnimator.addUpdateListener(animation -> {
            mMiddleY = (int) animation.getAnimatedValue();
            invalidate();
        });
        mChangeYAnimator.start();
    }



}
