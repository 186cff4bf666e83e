/*
 * Draws an image sized to its own aspect ratio and overlays a translucent, outlined rectangle
 * marking the part visible at a given zoom. setScaleContext computes the rectangle, setImageBitmap
 * forces a new measure for the new bitmap, and onDraw paints the rectangle over the image.
 */
package com.gallavik.pin.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.weltezo.android.util.DensityUtil;
import com.gallavik.pin.R;

//预览视图: 画一个矩形，表示视图框
public class ScalePreviewView extends AppCompatImageView {
    private final Paint mFrameStrokePaint = new Paint();
    private final Paint mFrameFillPaint = new Paint();
    /**
     * Stays empty until setScaleContext runs with a laid-out view and a positive scale.
     */
    private final RectF mFrameRect = new RectF();

    public ScalePreviewView(Context context) {
        this(context, null);
    }

    public ScalePreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mFrameStrokePaint.setColor(context.getResources().getColor(R.color.primarytheme1));
        mFrameStrokePaint.setStrokeWidth(DensityUtil.dpToPx(1.0F));
        mFrameStrokePaint.setStyle(Paint.Style.STROKE);

        mFrameFillPaint.setColor(context.getResources().getColor(R.color.primarytheme1_40p));
        mFrameFillPaint.setStyle(Paint.Style.FILL);
    }

    public void setScaleContext(float scaleX, float focusX, float focusY) {
        // Skipped before layout (width 0) and for scales of zero or below, leaving the previous
        // frame in place.
        if (getWidth() == 0 || scaleX <= 0) {
            return;
        }
        // The frame is 1/scale of the view and is placed so the focus point keeps its spot. For
        // example, a 300x200 view with scale 2 and focus (150,100) gives width 150, height 100 and
        // start (75,50). Only scaleX is used, for both axes.
        float width = getWidth() / scaleX;
        float height = getHeight() / scaleX;
        float startX = focusX - focusX / scaleX;
        float startY = focusY - focusY / scaleX;
        mFrameRect.set(startX, startY, startX + width, startY + height);
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int selfWidth = getMeasuredWidth();
        int selfHeight = getMeasuredHeight();

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Wider images keep the measured width and shrink the height; others keep the height
            // and shrink the width. A 400x200 image in a 300x300 space measures 300x150.
            float ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();

            if (ratio > 1.0F) {
                // 宽
                selfHeight = (int) (selfWidth / ratio);
            } else {
                selfWidth = (int) (selfHeight * ratio);
            }

            setMeasuredDimension(selfWidth, selfHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill is drawn first so the outline sits on top of it.
        canvas.drawRect(mFrameRect, mFrameFillPaint);
        canvas.drawRect(mFrameRect, mFrameStrokePaint);
    }
}
