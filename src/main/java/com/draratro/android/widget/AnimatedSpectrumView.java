/*
 * Draws one bar per value, centred in equal slots across the padded width, and animates every bar
 * from its current height to its new value over 150 ms. updatePoints snapshots the interpolated
 * heights as the new start, so an update that arrives mid-animation continues from where the bars
 * are instead of jumping. onDraw recomputes the interpolation from the wall clock on each frame
 * and keeps requesting frames until the fraction reaches 1.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Audio spectrum as a row of bars; each update of the points (0..1 each) makes the bars move to
 * their new heights over a short animation.
 */
public class AnimatedSpectrumView extends View {
    private static final long ANIMATION_DURATION = 150L;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double[] mFrom = new double[0];
    private double[] mTo = new double[0];
    private long mAnimationStart;
    /**
     * Floor in pixels for a drawn bar, so a value of 0 still shows as a thin line.
     */
    private int mMinBarHeight = 1;

    public AnimatedSpectrumView(Context context) {
        this(context, null);
    }

    public AnimatedSpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void setMinBarHeight(int minBarHeight) {
        mMinBarHeight = minBarHeight;
        invalidate();
    }

    public void updatePoints(double[] points) {
        if (points == null) {
            points = new double[0];
        }
        // Capture the in-between heights at this moment, before the start time is reset, so the
        // new animation starts from what is on screen.
        mFrom = current();
        mTo = points.clone();
        mAnimationStart = System.currentTimeMillis();
        invalidate();
    }

    public void clear() {
        mFrom = new double[0];
        mTo = new double[0];
        invalidate();
    }

    private double[] current() {
        float fraction = fraction();
        double[] values = new double[mTo.length];
        for (int i = 0; i < mTo.length; i++) {
            // Bars beyond the old array grow from 0. Old bars beyond the new length are dropped,
            // because the result always has mTo's length.
            double from = i < mFrom.length ? mFrom[i] : 0;
            values[i] = from + (mTo[i] - from) * fraction;
        }
        return values;
    }

    private float fraction() {
        long elapsed = System.currentTimeMillis() - mAnimationStart;
        // Linear and clamped to 0..1. For example, 75 ms elapsed gives 0.5, 150 ms or more gives
        // 1, and a clock set back gives a negative elapsed time that is clamped to 0.
        return elapsed >= ANIMATION_DURATION ? 1f : Math.max(0f, elapsed / (float) ANIMATION_DURATION);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double[] values = current();
        int count = values.length;
        if (count == 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float slot = width / (float) count;
        float barWidth = slot / 2f;
        float centerY = getPaddingTop() + height / 2f;
        for (int i = 0; i < count; i++) {
            // Values outside 0..1 are clamped, so 1.4 draws at full padded height and -0.2 draws
            // at mMinBarHeight.
            double v = Math.max(0, Math.min(1, values[i]));
            float barHeight = Math.max(mMinBarHeight, (float) (v * height));
            float left = getPaddingLeft() + i * slot + (slot - barWidth) / 2f;
            canvas.drawRect(left, centerY - barHeight / 2f, left + barWidth, centerY + barHeight / 2f, mPaint);
        }
        if (fraction() < 1f) {
            postInvalidateOnAnimation();
        }
    }
}
