/*
 * Extends the finger-paint view with a gesture mode (mode 2) whose strokes are painted with the
 * original bitmap as a repeating shader, while the mask paint is filled with a blurred copy of
 * that bitmap. Touch input that the base view does not consume is built into a smoothed Path. Each
 * accepted move draws the whole path onto the memory canvas, and on release the path is recorded
 * as a GestureAction through exec so it can be replayed later. The gesture shader's local matrix
 * follows mScaleFactor and mScaleCenterPoint, and drawGestureOnMemory applies the inverse scale,
 * so strokes made on a zoomed view land at the matching place in the memory bitmap.
 */
package com.gallavik.pin.module.edit.poster.foggy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.gallavik.pin.module.edit.poster.effect.FingerPaintView;

public class FoggyDrawingView extends FingerPaintView {

    /**
     * Fired for each gesture-mode event that changes the path (accepted moves and the release),
     * before the path is drawn to the memory canvas.
     */
    public interface OnDrawGestureListener {
        void onDrawGesture();
    }

    protected OnDrawGestureListener mOnDrawGestureListener;
    public void setOnDrawGestureListener(OnDrawGestureListener listener) {
        mOnDrawGestureListener = listener;
    }

    protected Paint mGesturePaint;
    /**
     * Default gesture stroke width: 10dp converted to pixels once, when the class is initialised.
     */
    private static final int DEF_GESTURE_WIDTH_PX = DensityUtil.dp2px(10.0f);

    /**
     * Value of mCurrentMode that routes touches into gesture drawing; onTouchEvent swallows move
     * events in mode 1.
     */
    public static final int DRAW_GESTURE_MODE = 2;
    /**
     * Scale argument passed to BitmapUtils.blurBitmap when the mask shader is built.
     */
    private static final float SHADER_BITMAP_SCALE = 0.2f;

    /**
     * Path of the gesture in progress, in view coordinates. A new Path is created on each
     * ACTION_DOWN in gesture mode, so an instance already handed to a GestureAction is not
     * extended by later strokes.
     */
    protected Path mCurrentGesturePath;

    public FoggyDrawingView(Context context) {
        this(context, null);
    }

    public FoggyDrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoggyDrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FoggyDrawingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        enableScaleDrag(true);
    }

    @Override
    protected void init() {
        super.init();

        // Round-capped, anti-aliased stroke paint; prepareGesturePaint attaches its shader once
        // the original bitmap exists.
        mGesturePaint = new Paint(Paint.DITHER_FLAG);
        mGesturePaint.setAntiAlias(true);
        mGesturePaint.setDither(true);
        mGesturePaint.setStyle(Paint.Style.STROKE);
        mGesturePaint.setStrokeWidth(DEF_GESTURE_WIDTH_PX);
        mGesturePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setGestureStrokeWidth(int strokeWidth) {
        // Widths below 1 px are clamped, e.g. 0 or -5 becomes 1.
        mGesturePaint.setStrokeWidth(Math.max(1, strokeWidth));
        invalidate();
    }

    public float getGestureStrokeWidth() {
        return mGesturePaint.getStrokeWidth();
    }

    /**
     * Builds a repeating shader from the original bitmap, scaled by mScaleFactor around
     * mScaleCenterPoint so it lines up with the view's current zoom. Does nothing until both the
     * bitmap and the paint exist.
     */
    protected void prepareGesturePaint() {
        if (mOriginalBitmap != null && mGesturePaint != null) {

            final Shader.TileMode tmx = Shader.TileMode.REPEAT;
            final Shader.TileMode tmy = Shader.TileMode.REPEAT;

            Shader shader = new BitmapShader(mOriginalBitmap, tmx, tmy);
            Matrix matrix = new Matrix();
            matrix.postScale(mScaleFactor, mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
            shader.setLocalMatrix(matrix);
            mGesturePaint.setShader(shader);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        prepareGesturePaint();
    }

    @Override
    protected void onScaleCenterPtUpdated() {
        super.onScaleCenterPtUpdated();

        if (mGesturePaint != null) {
            Matrix matrix = new Matrix();
            matrix.postScale(mScaleFactor, mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y);
            // Only the local matrix of the existing shader is replaced. A shader must already be
            // attached by prepareGesturePaint, because getShader() is dereferenced directly.
            mGesturePaint.getShader().setLocalMatrix(matrix);
        }
    }

    @Override
    public boolean hasPainted() {
        // True as soon as a gesture has started, even if only ACTION_DOWN was seen and nothing has
        // been drawn yet.
        return super.hasPainted() || mCurrentGesturePath != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Captured before super.onTouchEvent runs, so these are the values from before the base
        // handler processes this event.
        final float lastX = mLastTouchX0;
        final float lastY = mLastTouchY0;

        // Events the base view consumes skip the gesture logic entirely.
        if (super.onTouchEvent(event)) {
            return true;
        }

        boolean shouldInvalidate = false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (mCurrentMode == DRAW_GESTURE_MODE) {
                    mCurrentGesturePath = new Path();
                    mCurrentGesturePath.moveTo(x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // While the skip flag is set, or in mode 1, moves are ignored but still reported
                // as handled.
                if (mSkipTouchEventUntilActionUp || mCurrentMode == 1) {
                    return true;
                }

                // Movement under 4 px on both axes is dropped. For example, (100,100) to (103,102)
                // adds nothing, while (100,100) to (104,101) passes because dx is 4.
                final float dx = Math.abs(x - lastX);
                final float dy = Math.abs(y - lastY);
                if (dx >= 4.0f || dy >= 4.0f) {
                    if (mCurrentMode == DRAW_GESTURE_MODE && hasDrawMask()) {
                        shouldInvalidate = true;
                        // Quadratic segment with the previous point as control and the midpoint as
                        // end, which smooths the polyline; e.g. last (0,0) and now (10,4) end the
                        // segment at (5,2).
                        mCurrentGesturePath.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The release that ends a skipped sequence clears the flag and is swallowed, so no
                // segment or command is produced.
                if (mSkipTouchEventUntilActionUp) {
                    mSkipTouchEventUntilActionUp = false;
                    return true;
                }
                if (mCurrentMode == DRAW_GESTURE_MODE && hasDrawMask()) {
                    shouldInvalidate = true;
                    // Ends the stroke at the exact release point, then falls through into default,
                    // which only breaks.
                    mCurrentGesturePath.lineTo(x, y);
                }
            default:
                break;
        }

        if (shouldInvalidate) {
            if (mCurrentMode == DRAW_GESTURE_MODE) {
                if (mOnDrawGestureListener != null) {
                    mOnDrawGestureListener.onDrawGesture();
                }
                final float strokeWidth = mGesturePaint.getStrokeWidth();
                // The entire path so far is drawn on every accepted event, not just the newest
                // segment.
                drawGestureOnMemory(mCurrentGesturePath, mScaleFactor, mScaleCenterPoint.x, mScaleCenterPoint.y, strokeWidth);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    // On release, the finished path and mCurrentStateFile are recorded as a
                    // command via exec, and the state file field is then cleared.
                    exec(new PaintCommand(new GestureAction(mCurrentGesturePath, mCurrentStateFile)));
                    mCurrentStateFile = null;
                }
            }
            invalidate();
        }

        return true;
    }

    /**
     * Maps a view-space path into the memory bitmap by scaling the canvas by 1/scaleFactor around
     * the given centre. For example, scale 2 about (100,100) maps view point (300,100) to
     * (200,100), and a 10 px stroke covers 5 px there. The stroke width is set for this call and
     * restored afterwards, and save/restore undoes the canvas scale.
     */
    protected void drawGestureOnMemory(Path path, float scaleFactor, float scaleCenterX, float scaleCenterY,
                                       float strokeWidth) {
        // No-op until the memory canvas exists.
        if (mMemoryCanvas == null) {
            return;
        }
        mMemoryCanvas.save();

        if (scaleFactor != 1.0f) {
            mMemoryCanvas.scale(1.0f / scaleFactor, 1.0f / scaleFactor, scaleCenterX, scaleCenterY);
        }
        final float previousStrokeWidth = mGesturePaint.getStrokeWidth();
        if (mGesturePaint.getStrokeWidth() != strokeWidth) {
            mGesturePaint.setStrokeWidth(strokeWidth);
        }

        mMemoryCanvas.drawPath(path, mGesturePaint);
        mGesturePaint.setStrokeWidth(previousStrokeWidth);
        mMemoryCanvas.restore();
    }

    /**
     * Replayable record of one finished gesture: its path, plus the stroke width in effect when it
     * was created.
     */
    protected class GestureAction extends PaintData {
        public Path path;
        /**
         * Initialised from the paint after the PaintData constructor returns, so later width
         * changes do not alter how this gesture replays.
         */
        protected float strokeWidth = mGesturePaint.getStrokeWidth();

        public GestureAction(Path path, String currentStatePath) {
            super(currentStatePath);
            this.path = path;
        }

        @Override
        protected void redraw() {
            // Temporarily points the shared gesture shader at scale, scaleCenterX and scaleCenterY
            // and draws with them. It then puts back the live matrix, so later on-screen drawing
            // keeps the current zoom.
            Matrix previousMatrix = new Matrix();
            mGesturePaint.getShader().getLocalMatrix(previousMatrix);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale, scaleCenterX, scaleCenterY);
            mGesturePaint.getShader().setLocalMatrix(matrix);

            drawGestureOnMemory(path, scale, scaleCenterX, scaleCenterY, strokeWidth);
            mGesturePaint.getShader().setLocalMatrix(previousMatrix);
        }
    }

    @Override
    protected void prepareMaskPaint() {
        // Fills the mask paint with a blurred copy of the original bitmap, stretched back to the
        // original's full size so the shader covers the same area.
        if (mOriginalBitmap != null && mMaskPaint != null) {

            final Shader.TileMode tmx = Shader.TileMode.REPEAT;
            final Shader.TileMode tmy = Shader.TileMode.REPEAT;

            int bitmapWidth = mOriginalBitmap.getWidth();
            int bitmapHeight = mOriginalBitmap.getHeight();
            // Blur radius 25, SHADER_BITMAP_SCALE and a colour are passed in; whatever size the
            // result has is handled by the stretch below.
            Bitmap blurBitmap = BitmapUtils.blurBitmap(getContext(), mOriginalBitmap,
                    25, SHADER_BITMAP_SCALE, Color.parseColor("#669f9f9f"));
            final Bitmap shaderBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shaderBitmap);

            final Rect originalRect = new Rect(0, 0, blurBitmap.getWidth(), blurBitmap.getHeight());
            final RectF scaledRect = new RectF(0.0f, 0.0f, bitmapWidth, bitmapHeight);
            // Stretches the blurred bitmap to the original's dimensions; e.g. a 200x160 result
            // drawn into a 1000x800 bitmap is enlarged five times.
            canvas.drawBitmap(blurBitmap, originalRect, scaledRect, null);

            // Only the stretched copy is used by the shader, so the intermediate blurred bitmap is
            // freed at once.
            blurBitmap.recycle();

            Shader shader = new BitmapShader(shaderBitmap, tmx, tmy);
            mMaskPaint.setShader(shader);
        }
    }
}
