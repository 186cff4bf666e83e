/*
 * Draws a translucent color over its children with one rectangular hole through which they show.
 * draw first renders the children through super, then fills an offscreen layer with the color,
 * clears the hole rectangle in that layer with a CLEAR transfer mode, and composites the layer
 * back over the children.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallavik.pin.R;

public class HollowFrameLayout extends FrameLayout {
    protected int mColor;
    protected Paint mPaint = new Paint();
    protected RectF mHollowRect;
    protected PorterDuffXfermode mPorterDuffXferMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public HollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // ViewGroups skip their own draw by default; this makes the draw override run.
        setWillNotDraw(false);
        mColor = getResources().getColor(R.color.black_40_p);
    }

    public HollowFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public HollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HollowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public void setColor(int color) {
        mColor = color;
    }

    /**
     * 设置镂空的区域，空区域是没有颜色的，区域外为 mColor 的颜色
     * @param rectF 镂空的区域
     */
    public void setHollowRect(RectF rectF) {
        // The rectangle is kept by reference and redrawn only when attached; null removes the
        // hole. setColor does not redraw, so a new color shows on the next draw.
        mHollowRect = rectF;
        if (isAttachedToWindow()) {
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int w = canvas.getWidth();
        int h = canvas.getHeight();

        //离屏渲染层
        int saveCount = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
        //绘制颜色层
        mPaint.setColor(mColor);
        canvas.drawRect(0, 0, w, h, mPaint);
        if(mHollowRect != null) {
            //图形层
            mPaint.setXfermode(mPorterDuffXferMode);
            canvas.drawRect(mHollowRect, mPaint);
            mPaint.setXfermode(null);
        }
        //恢复离屏
        canvas.restoreToCount(saveCount);
    }
}
