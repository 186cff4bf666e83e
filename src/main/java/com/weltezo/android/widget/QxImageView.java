package com.weltezo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView for list pictures. A bitmap recycled while still set (e.g. by a cleared Glide
 * target) is skipped in a frame instead of crashing the draw.
 */
public class QxImageView extends AppCompatImageView {

    public QxImageView(Context context) {
        super(context);
    }

    public QxImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QxImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            // "Canvas: trying to use a recycled bitmap"
            e.printStackTrace();
        }
    }
}
