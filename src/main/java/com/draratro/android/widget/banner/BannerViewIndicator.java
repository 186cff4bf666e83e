/*
 * Draws mCount dots of fixed radius and gap, centred in the view, with the dot at mCurrent in
 * opaque white and the rest at half alpha. setCount resets the current dot to 0, hides the view
 * for fewer than two items and asks for a new layout. setCurrent only redraws.
 */
package com.draratro.android.widget.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a banner; the current page's dot is drawn solid.
 */
public class BannerViewIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private int mCount;
    private int mCurrent;

    public BannerViewIndicator(Context context) {
        this(context, null);
    }

    public BannerViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 3 dp radius and 6 dp gap, converted to pixels with the display density.
        mRadius = 3 * density;
        mGap = 6 * density;
    }

    public void setCount(int count) {
        mCount = count;
        mCurrent = 0;
        // A single page needs no dots, so the view is GONE for counts below 2.
        setVisibility(count > 1 ? VISIBLE : GONE);
        requestLayout();
        invalidate();
    }

    public void setCurrent(int position) {
        mCurrent = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wanted width is all diameters plus the gaps between them. For example, 4 dots at density
        // 2 give 4 * 12 + 3 * 12 = 84 px, plus padding.
        int width = (int) (mCount * 2 * mRadius + Math.max(0, mCount - 1) * mGap) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = mCount * 2 * mRadius + Math.max(0, mCount - 1) * mGap;
        // Centre of the first dot is half the leftover width plus one radius, so the row stays
        // centred at whatever width the parent gives.
        float x = (getWidth() - total) / 2 + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mCurrent ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mGap;
        }
    }
}
