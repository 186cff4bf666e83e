/*
 * An ImageView that ignores null images and swallows any error thrown while it draws.
 */
package com.gallavik.pin.module.edit.poster.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class FilterPreviewImageView extends AppCompatImageView {
    public FilterPreviewImageView(Context context) {
        this(context, null);
    }

    public FilterPreviewImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterPreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // A null drawable is ignored, so the last image stays in place instead of the view being
        // cleared.
        if (drawable == null) return;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) return;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any Throwable from drawing, such as one caused by drawing a recycled bitmap, is dropped,
        // and the frame is left as far as it got.
        try {
            super.onDraw(canvas);
        } catch (Throwable ignored) {
        }
    }
}
