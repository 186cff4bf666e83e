/*
 * Draws text with an optional outline and shadow. When outlining is on, onDraw first paints the
 * text in the stroke colour with a thick FILL_AND_STROKE paint, then paints it again normally on
 * top, so only the outer edge of the stroke shows. EditElementStroke draws onto the same canvas
 * before both passes. Left padding grows by the larger of the stroke and shadow widths, and the
 * shadow bitmap is released when the text changes, the view hides or it detaches.
 */
package com.evroza.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.evroza.android.poster.EditElementStroke;
import com.evroza.android.poster.Poster;

import java.lang.reflect.Field;

/**
 * 描边和阴影 填充
 */
public class FillStrokeTextView extends AppCompatTextView implements EditElementStroke.IEditStroke {

    private boolean mHorizontal;
    private boolean mFillAndStroke;
    private int mStrokeColor;
    private int mStrokeWidth;

    private Bitmap mShadowBlurBmp;
    private int mShadowColor;
    private float mShadowWidth;
    private float mShadowOffsetX;
    private float mShadowOffsetY;

    /**
     * Colour put back after the stroke pass. onDraw refreshes it from the current text colour
     * before it swaps in the stroke colour.
     */
    @ColorInt
    private int originalTextColor;
    private EditElementStroke mEditElementStroke;

    public FillStrokeTextView(Context context) {
        this(context, null);
    }

    public FillStrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FillStrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIncludeFontPadding(false);
        mEditElementStroke = new EditElementStroke(this);
    }

    /**
     * Stores the outline settings without redrawing. A width of 0 or a colour of 0 turns the
     * stroke pass off even when enable is true.
     */
    public void setFillAndStroke(boolean enable, int color, int width) {
        mFillAndStroke = enable;
        mStrokeColor = color;
        mStrokeWidth = width;
    }

    public void setDrawShadow(boolean enable, int color, float width, float offsetX, float offsetY) {

        mShadowColor = color;
        // A disabled shadow stores width 0, and a radius of 0 clears the paint's shadow layer. The
        // radius is capped at 25 while mShadowWidth keeps the full value, so width 40 gives radius
        // 25 but 40 px of left padding.
        mShadowWidth = enable ? width : 0;
        mShadowOffsetX = offsetX;
        mShadowOffsetY = offsetY;

        setShadowLayer(Math.min(25f, mShadowWidth), mShadowOffsetX, mShadowOffsetY, mShadowColor);
    }

    public float getShadowOffsetX() {
        return mShadowOffsetX;
    }

    public float getShadowOffsetY() {
        return mShadowOffsetY;
    }

    public void setHorizontal(boolean horizontal) {
        mHorizontal = horizontal;
    }

    @Override
    public int getCompoundPaddingLeft() {
        // The cast truncates, so stroke 6 and shadow 10.7 add 10 px on the left.
        return super.getCompoundPaddingLeft() + (int) Math.max(mStrokeWidth, mShadowWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST limit is swapped for UNSPECIFIED so the text is measured at its natural size
        // instead of wrapping to the parent's bound. EXACTLY specs pass through unchanged.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(100000, MeasureSpec.UNSPECIFIED);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(100000, MeasureSpec.UNSPECIFIED);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        originalTextColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        getEditElementStroke().draw(canvas);
        if (Poster.isDebug()) {
            Log.d("FillStrokeTextView", "originalTextColor = " + Integer.toHexString(originalTextColor) + ",mStrokeColor = " + Integer.toHexString(mStrokeColor));
        }

        getWidth();
        getHeight();

        if (mFillAndStroke && mStrokeWidth > 0 && mStrokeColor != 0) {

            originalTextColor = getCurrentTextColor();
            // Writes the colour straight into TextView's field because calling setTextColor here
            // would run this class's override and overwrite originalTextColor. super.onDraw takes
            // its paint colour from that field, so setting the paint alone would not be enough.
            setTextColorUseReflection(mStrokeColor);
            getPaint().setStrokeWidth(mStrokeWidth);
            getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

            getPaint().setFakeBoldText(false);

            super.onDraw(canvas);
            // Restores the fill colour and a zero stroke width so the final super.onDraw paints
            // plain text over the outline.
            setTextColorUseReflection(originalTextColor);
            getPaint().setStrokeWidth(0);
            getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

            getPaint().setFakeBoldText(false);
        }

        super.onDraw(canvas);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        releaseShadowBitmap();
        super.setText(text, type);
    }

    private void setTextColorUseReflection(int color) {
        try {
            Field field = TextView.class.getDeclaredField("mCurTextColor");
            field.setAccessible(true);
            field.set(this, color);
            field.setAccessible(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        getPaint().setColor(color);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == GONE || visibility == INVISIBLE) {
            releaseShadowBitmap();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseShadowBitmap();
        getEditElementStroke().release();
    }

    /**
     * Recycles only a bitmap that is not already recycled, then drops the reference, so repeated
     * calls from setText, setVisibility, onDetachedFromWindow and destroy are harmless.
     */
    private void releaseShadowBitmap() {
        if (null != mShadowBlurBmp) {
            if (!mShadowBlurBmp.isRecycled()) {
                mShadowBlurBmp.recycle();
            }
            mShadowBlurBmp = null;
        }
    }

    @NonNull
    @Override
    public EditElementStroke getEditElementStroke() {
        return mEditElementStroke;
    }

    public void destroy() {
        releaseShadowBitmap();
    }
}
