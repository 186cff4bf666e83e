/*
 * Draws a thin horizontal line along the bottom of the view with a triangular peak that points up
 * at a chosen x position, so the view can mark which element above or below it is selected. A
 * caller gives either an anchor view, whose horizontal centre becomes the peak, or a window x
 * coordinate, which is converted to the view's own coordinates. If the anchor view has not been
 * laid out yet, the calculation waits for its next layout pass. The arrow height set by a caller
 * lasts only until the next measure, which replaces it with the measured view height.
 */
package com.draratro.android.module.discover.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ViewUtils;
import com.gallavik.pin.R;

/**
 * PGC场景的小游标, 箭头高度可以自定义设置
 */
public class PGCSceneIndicator extends View {

    private int mLineColor;
    /**
     * Used both as the rise of the peak and as its half width at the base, so the notch is twice
     * this value wide.
     */
    private int mArrowHeight = DensityUtil.dp(12f);
    private int mLineWeight = DensityUtil.dp(0.5f);

    private Paint mPaint;
    private int mArrowAnchorX;
    /**
     * Becomes true as soon as a non-null anchor view is given, even while its position still waits
     * for layout.
     */
    private boolean mArrowAnchorInited;

    public PGCSceneIndicator(Context context) {
        this(context, null);
    }

    public PGCSceneIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PGCSceneIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PGCSceneIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        mLineColor = context.getResources().getColor(R.color.default_line1);

        mPaint = new Paint();
        mPaint.setColor(mLineColor);
        mPaint.setStrokeWidth(mLineWeight);
    }

    public void setArrowHeight(int arrowHeight) {
        if (mArrowHeight != arrowHeight) {
            mArrowHeight = arrowHeight;
            invalidate();
        }
    }

    public boolean anchorPositionInited() {
        return mArrowAnchorInited;
    }

    /**
     * 设置锚点位置, 为anchorView中轴线的x坐标位置
     *  @param anchorView 箭头锚点指向的View
     *
     */
    public void setAnchorView(View anchorView) {
        if (anchorView != null) {
            // Set before the size check so callers see the anchor as set up while the deferred
            // layout callback is still pending.
            mArrowAnchorInited = true;

            if (anchorView.getWidth() > 0 && anchorView.getHeight() > 0) {
                anchorView.getLocationInWindow(ViewUtils.locationBuffer);

                // The window x of the anchor's centre is computed and passed in before
                // setArrowAnchor reuses the shared location buffer for this view's own position.
                setArrowAnchor(ViewUtils.locationBuffer[0] + anchorView.getWidth() / 2);
            } else {
                // anchorView尚未完成布局, 布局后再重新计算
                ViewUtils.addOneShotGlobalLayoutListener(anchorView, () -> setAnchorView(anchorView));
            }
        }
    }

    /**
     * 重设锚点的位置
     *
     * @param anchorX anchor中心点的x坐标
     */
    public void setArrowAnchor(int anchorX) {
        // Subtracts this view's window x to get a local x; for example, an anchor centre at window
        // x 300 and this view at window x 20 gives 280.
        getLocationInWindow(ViewUtils.locationBuffer);

        anchorX -= ViewUtils.locationBuffer[0];
        if (mArrowAnchorX != anchorX) {
            mArrowAnchorInited = true;
            mArrowAnchorX = anchorX;

            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Makes the peak reach the top edge of the view, so any value from setArrowHeight is
        // replaced here on the next measure.
        mArrowHeight = getMeasuredHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The baseline sits one stroke width above the bottom; with height 36 and anchor 100 the
        // notch runs from x 64 up to (100, 0) and down to x 136.
        int lineY = getHeight() - mLineWeight;
        float baseLineY = (float) lineY;
        float startX = (float) (mArrowAnchorX - mArrowHeight);
        float endX = (float) (mArrowAnchorX + mArrowHeight);
        // Four segments in order: left baseline, rising edge, falling edge, right baseline.
        canvas.drawLine(0.0f, baseLineY, startX, baseLineY, mPaint);
        canvas.drawLine(startX, baseLineY, (float) mArrowAnchorX, 0.0f, mPaint);
        canvas.drawLine((float) mArrowAnchorX, 0.0f, endX, baseLineY, mPaint);
        canvas.drawLine(endX, baseLineY, (float) getWidth(), baseLineY, mPaint);
    }
}
