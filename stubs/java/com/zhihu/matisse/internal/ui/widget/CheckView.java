// Stand-in for the Matisse gallery picker: the round check mark of a grid cell; shows a tick, or
// the selection order when countable.
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CheckView extends View {

    public static final int UNCHECKED = Integer.MIN_VALUE;
    private static final int SIZE_DP = 24;

    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private boolean mCountable;
    private boolean mChecked;
    private int mCheckedNum = UNCHECKED;
    private boolean mEnabled = true;

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2 * mDensity);
        mStrokePaint.setColor(Color.WHITE);
        mFillPaint.setColor(0xFF1E8AE8);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(12 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.makeMeasureSpec((int) (SIZE_DP * mDensity), MeasureSpec.EXACTLY);
        super.onMeasure(size, size);
    }

    public void setCountable(boolean countable) {
        mCountable = countable;
        invalidate();
    }

    /**
     * Sets the flag even on a countable view, where onDraw ignores it; Matisse's CheckView throws
     * IllegalStateException for this call on a countable view.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    /**
     * Takes any number on any view; Matisse's CheckView throws when the view is not countable, or
     * when the number is zero or negative and not UNCHECKED.
     */
    public void setCheckedNum(int checkedNum) {
        mCheckedNum = checkedNum;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mEnabled = enabled;
        invalidate();
    }

    boolean isMarked() {
        return mCountable ? mCheckedNum != UNCHECKED : mChecked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getWidth() / 2f - mStrokePaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        setAlpha(mEnabled ? 1f : 0.5f);
        if (isMarked()) {
            canvas.drawCircle(cx, cy, radius, mFillPaint);
            if (mCountable) {
                float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
                canvas.drawText(String.valueOf(mCheckedNum), cx, baseline, mTextPaint);
            } else {
                Path tick = new Path();
                tick.moveTo(cx - radius / 2, cy);
                tick.lineTo(cx - radius / 8, cy + radius / 3);
                tick.lineTo(cx + radius / 2, cy - radius / 3);
                canvas.drawPath(tick, mStrokePaint);
            }
        }
        canvas.drawCircle(cx, cy, radius, mStrokePaint);
    }
}
