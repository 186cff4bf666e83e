/*
 * Draws how much of an audio has played as a bar filled from the left edge, in the theme color, on
 * top of the view's background. Each setter stores its value and invalidates the view, so the bar
 * is redrawn on the next frame.
 */
package com.draratro.android.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.gallavik.pin.R;

/**
 * Played part of the audio as a filled bar over the view's own background: current / max, both in
 * ms.
 */
public class AudioProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long mMaxProgress;
    private long mCurrentProgress;

    public AudioProgressView(Context context) {
        this(context, null);
    }

    public AudioProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.primarytheme1));
    }

    public void setMaxProgress(long maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public void setCurrentProgress(long currentProgress) {
        mCurrentProgress = currentProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A max of zero or less draws no bar, which also keeps the division below from dividing by
        // zero.
        if (mMaxProgress <= 0) {
            return;
        }
        // Clamped to 0..1, so a current value past the max fills the whole width and a negative
        // one fills none. For example, 30000 of 120000 ms fills a quarter of the width.
        float ratio = Math.max(0f, Math.min(1f, (float) mCurrentProgress / mMaxProgress));
        canvas.drawRect(0, 0, getWidth() * ratio, getHeight(), mPaint);
    }
}
