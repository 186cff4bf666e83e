/*
 * Clips the image drawn by AppCompatImageView to a rounded rectangle that ends in a downward
 * triangle. onDraw renders the image into an offscreen layer, then draws a cached alpha mask over
 * it with DST_IN, so only pixels under the mask remain. createMask builds that mask from
 * roundRadius, angleHeight, percent and arrowRoundRadius, and rebuilds it only when the view size
 * changes. The bitmap is released on detach or before a rebuild.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.weltezo.android.res.Styleable;

/**
 * 1.加圆角效果
 * 2.用于实现尖角
 * 如果尖角的底角是圆角，则需要设置效果：arrowRoundRadius
 */
public class ArrowBgView extends AppCompatImageView {

    /**
     * 绘制圆角背景图的画笔
     **/
    private Paint paint;

    /**
     * 圆角背景大小
     */
    private int roundRadius;

    /**
     * 背景底部的箭头高度
     */
    private int angleHeight;

    /**
     * 箭头点的位置，按百分比取值
     */
    private float percent = 0.5f;

    /**
     * 箭头的圆角,0没有圆角
     */
    private int arrowRoundRadius;

    /**
     * Outline of the mask: a rounded body from y=0 to h-angleHeight plus the arrow below it. It is
     * rebuilt together with mRectMask.
     */
    private Path muskPath;

    /**
     * 用于存放圆角效果轮廓的遮罩层
     **/
    private Bitmap mRectMask;

    /**
     * DST_IN keeps the drawn image only where the mask is opaque, so the red paint color never
     * shows; only its alpha counts.
     */
    private Xfermode mXfermode;

    public ArrowBgView(Context context) {
        super(context, null);
        init(null);
    }

    public ArrowBgView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowBgView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                Styleable.ArrowBgView);

        // 四个角圆角
        roundRadius = typedArray.getDimensionPixelOffset(3, 0);
        // 尖角的高度
        angleHeight = typedArray.getDimensionPixelOffset(0, 0);

        percent = typedArray.getFloat(1, percent);

        arrowRoundRadius = typedArray.getDimensionPixelOffset(2, 0);
        typedArray.recycle();

        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

        // CornerPathEffect rounds every join of the mask path, so the arrow's base corners and tip
        // turn round too.
        if (arrowRoundRadius > 0) {
            CornerPathEffect cornerPathEffect = new CornerPathEffect(arrowRoundRadius);
            paint.setPathEffect(cornerPathEffect);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layer must be saved before super.onDraw so that DST_IN only erases the image inside
        // this layer. Without it the mask would also cut away whatever was drawn under the view.
        int canvasSaveCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);

        // With no drawable there is nothing to clip and no mask is built. The layer is still
        // restored to keep save and restore balanced.
        if (getDrawable() == null) {
            canvas.restoreToCount(canvasSaveCount);
            return;
        }

        createMask();

        paint.setXfermode(mXfermode);

        canvas.drawBitmap(mRectMask, 0, 0, paint);

        // Clearing the xfermode keeps the next createMask from drawing the path with DST_IN into
        // an empty bitmap, which would leave the mask blank.
        paint.setXfermode(null);
        canvas.restoreToCount(canvasSaveCount);

    }


    private void createMask() {
        //删除之前创建的Bitmap
        int w = getWidth();
        int h = getHeight();
        // The mask is reused while the view size is unchanged; a size change or a recycled bitmap
        // forces a rebuild.
        if (mRectMask != null && !mRectMask.isRecycled() && mRectMask.getWidth() == w && mRectMask.getHeight() == h) {
            return;
        }
        recycleMaskBitmap();
        mRectMask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mRectMask);
        muskPath = new Path();

        muskPath.moveTo(roundRadius, 0);
        muskPath.lineTo(w - roundRadius, 0);
        muskPath.arcTo(new RectF(w - 2 * roundRadius, 0, w, 2 * roundRadius), 270, 90);

        muskPath.lineTo(w, h - roundRadius - angleHeight);
        muskPath.arcTo(new RectF(w - 2 * roundRadius, h - 2 * roundRadius - angleHeight, w, h - angleHeight), 0, 90);

        // The arrow base is 2*angleHeight wide with 45 degree sides. For example, w=200, h=100,
        // angleHeight=8 and percent=0.5 give a base from x=108 to x=92 at y=92 and a tip at
        // (100,100).
        muskPath.lineTo(percent * w + angleHeight, h - angleHeight);
        muskPath.lineTo(percent * w, h);
        muskPath.lineTo(percent * w - angleHeight, h - angleHeight);

        muskPath.lineTo(roundRadius, h - angleHeight);
        muskPath.arcTo(new RectF(0, h - 2 * roundRadius - angleHeight, 2 * roundRadius, h - angleHeight), 90, 90);

        muskPath.lineTo(0, roundRadius);

        muskPath.arcTo(new RectF(0, 0, 2 * roundRadius, 2 * roundRadius), 180, 90);

        canvas.drawPath(muskPath, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleMaskBitmap();
    }

    private void recycleMaskBitmap() {
        if (mRectMask != null && !mRectMask.isRecycled()) {
            mRectMask.recycle();
            mRectMask = null;
        }
    }
}
