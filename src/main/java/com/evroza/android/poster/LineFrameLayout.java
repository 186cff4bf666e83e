/*
 * A FrameLayout that owns a white stroke Paint whose width is given in dp and stored in pixels.
 * Before each draw it divides that pixel width by the product of the horizontal scales of all
 * ancestor ViewGroups, so that scaling a parent does not scale the stroke width by the same
 * factor.
 */
package com.evroza.android.poster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LineFrameLayout extends FrameLayout {

    private static final int DEF_LINE_WIDTH_DP = 1;

    private Paint mPaint;
    private int mLineWidth;

    public LineFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public LineFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LineFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mLineWidth = dp2Px(DEF_LINE_WIDTH_DP);

        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    private int dp2Px(int dp) {
        final float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values; for
        // example, 1 dp at density 2.625 gives 3.125, which becomes 3 px.
        return (int) (dp * density + 0.5F);
    }

    /**
     * The argument is in dp, not pixels; invalidate() forces onDraw to run again so the new width
     * is rescaled against the current ancestor scales.
     */
    public void setLineWidth(int lineWidth) {
        mLineWidth = dp2Px(lineWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        float scale = 1F;
        // 根据父布局的横向缩放比率, 纠正边框线的线宽
        ViewParent parent = this;
        // The walk stops at the first parent that is not a ViewGroup, such as the view root or
        // null. For example, with scaleX 2 on the parent and 1.5 on the grandparent, the product
        // is 3, and a 3 px width becomes 1 px.
        while ((parent = parent.getParent()) instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) parent);
            scale *= viewGroup.getScaleX();
            viewGroup.getScaleY();
        }
        // Clamped to at least 1 px so the border stays visible when the quotient drops below one.
        // For example, 1 px / 2 = 0.5, which becomes 1.
        mPaint.setStrokeWidth(Math.max(1F, mLineWidth / scale));

        super.onDraw(canvas);
    }
}
