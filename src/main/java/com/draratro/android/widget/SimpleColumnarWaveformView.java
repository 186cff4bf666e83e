/*
 * Draws seven vertical rounded bars whose lengths follow a volume level between 0 and 1. Each bar
 * keeps a minimum height around the view's vertical centre and grows equally up and down by a step
 * times its own fixed factor, giving a low-high-low shape. setVolumeLevel clamps and stores the
 * level and asks for a redraw, and onDraw reads it.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.util.DensityUtil;
import com.draratro.android.app.AppContext;
import com.gallavik.pin.R;

/**
 * 简单柱状波形图
 */
public class SimpleColumnarWaveformView extends View {

    /**
     * Must match the length of mZoomFactor, which drawColumnar indexes for each bar.
     */
    private static final int COLUMNAR_COUNT = 7;
    private static final int DEFAULT_COLUMNAR_MAX_HEIGHT = DensityUtil.dpToPx(16.0f);
    private static final int DEFAULT_COLUMNAR_MIN_HEIGHT = DensityUtil.dpToPx(4.0f);
    private static final int DEFAULT_COLUMNAR_WIDTH = DensityUtil.dpToPx(1.5f);
    private static final int DEFAULT_COLUMNAR_GAP = DensityUtil.dpToPx(4.5f);
    /**
     * Resolved once when the class loads, from the application context rather than a view's
     * context.
     */
    private static final int DEFAULT_COLUMNAR_COLOR = ContextCompat.getColor(AppContext.getContext(), R.color.default_text3);

    private int mMaxColumnarHeight = DEFAULT_COLUMNAR_MAX_HEIGHT;
    private int mMinColumnarHeight = DEFAULT_COLUMNAR_MIN_HEIGHT;
    private int mColumnarWidth = DEFAULT_COLUMNAR_WIDTH;
    private int mColumnarGap = DEFAULT_COLUMNAR_GAP;
    private int mColumnarColor = DEFAULT_COLUMNAR_COLOR;

    private Paint mColumnarPaint;
    private float mVolumeLevel = 0;
    /**
     * Equal to the largest mZoomFactor entry, so the middle bar reaches the max height at full
     * volume.
     */
    private float mMaxZoomFactor = 3;
    private float[] mZoomFactor = new float[]{1, 2, 1.3f, 3, 1.3f, 2, 1};

    public SimpleColumnarWaveformView(Context context) {
        this(context, null);
    }

    public SimpleColumnarWaveformView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleColumnarWaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mColumnarPaint = new Paint();
        mColumnarPaint.setStyle(Paint.Style.FILL);
        // Bars are drawn as lines, so the stroke width sets bar width and the round cap adds half
        // a width beyond each end.
        mColumnarPaint.setStrokeWidth(mColumnarWidth);
        mColumnarPaint.setAntiAlias(true);
        mColumnarPaint.setStrokeCap(Paint.Cap.ROUND);
        mColumnarPaint.setColor(mColumnarColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawColumnar(canvas);
    }

    private void drawColumnar(Canvas canvas) {
        float centerH = getHeight() / 2.0f;
        for (int i = 0; i < COLUMNAR_COUNT; i++) {
            float startH = centerH - mMinColumnarHeight / 2.0f;
            // Half a width in so the first bar is not clipped at the left edge; with width 3 px
            // and gap 9 px the bars sit at 1.5, 13.5, 25.5 px.
            float startW = mColumnarWidth / 2.0f + (mColumnarGap + mColumnarWidth) * i;
            // With max 16, min 4 and zoom 3 the step is 12/2/3 = 2 at full volume; the middle bar
            // (factor 3) grows 6 each way to 4+12 = 16, and at level 0.5 the outer bars grow 1
            // each way to 6.
            float sec = (mMaxColumnarHeight - mMinColumnarHeight) / 2.0f / mMaxZoomFactor * mVolumeLevel;
            float lineH = sec * mZoomFactor[i];
            canvas.drawLine(startW, startH - lineH, startW, startH + mMinColumnarHeight + lineH, mColumnarPaint);
        }
    }

    public void setVolumeLevel(float volumeLevel) {
        // Values below 0 become 0 and above 1 become 1, so no bar exceeds the max height.
        mVolumeLevel = volumeLevel;
        if (mVolumeLevel < 0) {
            mVolumeLevel = 0;
        } else if (mVolumeLevel > 1) {
            mVolumeLevel = 1;
        }
        invalidate();
    }
}
