/*
 * Replaces the foggy mask with a cover image read from a file path. The image is decoded against
 * the view size, cropped to the view's aspect ratio with a random horizontal offset, optionally
 * stretched over a copy of a filtered bitmap, and set as the mask paint's repeating shader.
 * Gesture strokes keep the inherited original-image shader but get a blur mask filter whose radius
 * follows the stroke width. The view owns the bitmaps it holds: replaced ones are recycled as new
 * ones arrive, and destroy recycles the rest.
 */
package com.gallavik.pin.module.edit.poster.imagecover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;

import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.FileUtils;
import com.gallavik.pin.module.edit.poster.foggy.FoggyDrawingView;

import java.util.Random;

public class ImageCoverDrawingView extends FoggyDrawingView {

    /**
     * Cover image decoded from mImagePath and cropped to the view; null until prepareMaskPaint
     * finds the file.
     */
    private Bitmap mCoverImageBitmap;
    /**
     * Bitmap given to setFilteredBitmap; it may be swapped for a view-sized rescaled copy, with
     * the earlier one recycled.
     */
    private Bitmap mFilteredBitmap;
    /**
     * Filtered-plus-cover composite currently wrapped by the mask shader, kept so it can be
     * recycled when replaced; null when the shader uses mCoverImageBitmap directly.
     */
    private Bitmap mCoveredFilteredBitmap;

    /**
     * Supplies the horizontal crop offset in adjustCoverBitmap, so each preparation can pick a
     * different slice of a wide cover image.
     */
    private Random mRandom;

    public ImageCoverDrawingView(Context context) {
        this(context, null);
    }

    public ImageCoverDrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCoverDrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mRandom = new Random();
    }

    @Override
    protected void init() {
        super.init();

        // Set through the override, so the blur mask filter is sized for the 25dp width.
        setGestureStrokeWidth(DensityUtil.dp2px(25.0f));
        enableScaleDrag(false);
    }

    private String mImagePath;
    public void setCoverImagePath(String imagePath) {
        mImagePath = imagePath;

        // The mask shader is rebuilt immediately. Before layout, getWidth and getHeight are 0, and
        // adjustCoverBitmap then leaves the decoded image uncropped.
        prepareMaskPaint();
    }

    private void adjustGestureFilter() {
        if (mGesturePaint != null) {
            // The blur radius is 1.4 times the stroke width, e.g. a 50 px stroke gets a 70 px
            // normal blur. It is rebuilt whenever the width or the gesture shader changes.
            mGesturePaint.setMaskFilter(new BlurMaskFilter(mGesturePaint.getStrokeWidth() * 1.4f, BlurMaskFilter.Blur.NORMAL));
        }
    }

    public void setLightenMode() {
        // PorterDuff LIGHTEN keeps the lighter of source and destination for each channel.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
    }

    @Override
    protected void prepareGesturePaint() {
        super.prepareGesturePaint();

        adjustGestureFilter();
    }

    @Override
    public void setGestureStrokeWidth(int strokeWidth) {
        super.setGestureStrokeWidth(strokeWidth);

        adjustGestureFilter();
    }

    @Override
    protected void drawGestureOnMemory(Path path, float scaleFactor, float scaleCenterX, float scaleCenterY, float strokeWidth) {
        // Each call redraws the entire growing path, so restoreMemoryBitmapToPrev runs before
        // every draw, not only at stroke start.
        restoreMemoryBitmapToPrev();

        super.drawGestureOnMemory(path, scaleFactor, scaleCenterX, scaleCenterY, strokeWidth);
    }

    @Override
    protected void prepareMaskPaint() {
        if (mCoverImageBitmap != null && mMaskPaint != null) {
            // The shader is detached before the cover bitmap it wraps is recycled, so the paint
            // does not keep referencing a recycled bitmap.
            mMaskPaint.setShader(null);
        }
        BitmapUtils.recycleBitmap(mCoverImageBitmap);
        mCoverImageBitmap = null;

        // The mask is rebuilt only when the original bitmap, the mask paint and the cover file all
        // exist; otherwise mCoverImageBitmap stays null.
        if (mOriginalBitmap != null && mMaskPaint != null && FileUtils.isFileExists(mImagePath)) {

            int width = getWidth();
            int height = getHeight();
            // Decoded with sampling against the view size, then cropped and scaled to fill it.
            mCoverImageBitmap = BitmapUtils.decodeSampledBitmap(mImagePath, width, height);
            adjustCoverBitmap(width, height);

            updateMaskPaintBitmapShader();
        }
    }

    public void setFilteredBitmap(Bitmap filteredBitmap) {
        // The view takes ownership: a different previous bitmap is recycled, while passing the
        // same one again keeps it. Passing null drops the filtered layer, so the shader is rebuilt
        // from the cover alone.
        if (mFilteredBitmap != null && mFilteredBitmap != filteredBitmap) {
            BitmapUtils.recycleBitmap(mFilteredBitmap);
        }
        mFilteredBitmap = filteredBitmap;
        updateMaskPaintBitmapShader();
    }

    private void updateMaskPaintBitmapShader() {
        // Without a cover image this does nothing; a filtered bitmap stored earlier is combined
        // once a cover has been prepared.
        if (mCoverImageBitmap != null) {

            final Shader.TileMode tmx = Shader.TileMode.REPEAT;
            final Shader.TileMode tmy = Shader.TileMode.REPEAT;

            Bitmap bmpShader = mCoverImageBitmap;

            if (mFilteredBitmap != null) {
                Log.d("devuser", "width:" + getWidth() + ", height:" + getHeight());
                // A filtered bitmap whose size differs from the view is stretched into a new
                // view-sized bitmap, and the passed-in one is recycled.
                if (mFilteredBitmap.getWidth() != getWidth() || mFilteredBitmap.getHeight() != getHeight()) {
                    Bitmap tempFilteredBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    mTempRect1.set(0, 0, mFilteredBitmap.getWidth(), mFilteredBitmap.getHeight());
                    mTempRect2.set(0, 0, getWidth(), getHeight());
                    Canvas tmpCanvas = new Canvas(tempFilteredBitmap);
                    tmpCanvas.drawBitmap(mFilteredBitmap, mTempRect1, mTempRect2, null);
                    mFilteredBitmap.recycle();
                    mFilteredBitmap = tempFilteredBitmap;
                }

                mTempRect1.set(0, 0, mCoverImageBitmap.getWidth(), mCoverImageBitmap.getHeight());
                mTempRect2.set(0, 0, mFilteredBitmap.getWidth(), mFilteredBitmap.getHeight());
                // A mutable copy is drawn on, which leaves mFilteredBitmap unchanged for later
                // rebuilds.
                Bitmap coveredBitmap = mFilteredBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas bmpCanvas = new Canvas(coveredBitmap);
                // The cover image is drawn over a copy of the filtered bitmap, stretched to its
                // full size.
                bmpCanvas.drawBitmap(mCoverImageBitmap, mTempRect1, mTempRect2, null);
                bmpShader = coveredBitmap;
            }

            Shader shader = new BitmapShader(bmpShader, tmx, tmy);
            // The new shader is attached before the old composite is recycled, and the old
            // composite is freed only if it is not the bitmap now in use.
            mMaskPaint.setShader(shader);
            if (mCoveredFilteredBitmap != null && mCoveredFilteredBitmap != bmpShader) {
                BitmapUtils.recycleBitmap(mCoveredFilteredBitmap);
            }
            // Only a composite is tracked here; the cover bitmap itself stays owned through
            // mCoverImageBitmap.
            mCoveredFilteredBitmap = bmpShader != mCoverImageBitmap ? bmpShader : null;
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        BitmapUtils.recycleBitmap(mCoverImageBitmap);
        BitmapUtils.recycleBitmap(mFilteredBitmap);
        BitmapUtils.recycleBitmap(mCoveredFilteredBitmap);
    }

    // Crops the cover image to the view's aspect ratio, with a random horizontal offset.
    private void adjustCoverBitmap(int width, int height) {
        // Skipped when there is no cover or the view has no size yet. It is also skipped below
        // when the decoded image already matches the view exactly, in which case no random offset
        // is applied.
        if (mCoverImageBitmap == null || width <= 0 || height <= 0) {
            return;
        }

        if (width == mCoverImageBitmap.getWidth() && height == mCoverImageBitmap.getHeight()) {
            return;
        }

        float dx = 0;
        float dy = 0;
        float scale;

        // Compares width-to-height ratios. A relatively wider image is scaled to the view height
        // and cropped horizontally; otherwise it is scaled to the view width and cropped
        // vertically about its centre.
        float viewScaleX = 1.0f * width / height;
        float bitmapScaleX = 1.0f * mCoverImageBitmap.getWidth() / mCoverImageBitmap.getHeight();
        if (bitmapScaleX > viewScaleX) {
            scale = 1.0f * height / mCoverImageBitmap.getHeight();
            // dx is half the excess width in view pixels; e.g. view 1080x1920 with image 1000x1000
            // gives scale 1.92 and dx = (1920 - 1080) / 2 = 420.
            dx = (scale * mCoverImageBitmap.getWidth() - width) / 2.0f;

        } else {
            scale = 1.0f * width / mCoverImageBitmap.getWidth();
            // For example, view 1080x1920 with image 1000x3000 gives scale 1.08 and dy = (3240 -
            // 1920) / 2 = 660, so source rows from 611 (660 / 1.08, truncated) are taken.
            dy = (scale * mCoverImageBitmap.getHeight() - height) / 2.0f;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        // The range spans the whole horizontal slack in source pixels. In the 1000x1000 example,
        // (int)(420 / 1.92) * 2 = 436, so offsetX falls in 0..435, and the 562 px window (1080 /
        // 1.92, truncated) still fits within 1000. In the vertical branch dx is 0, so the offset
        // is 0.
        int offsetRange = (int) (dx / scale) * 2;
        int offsetX = offsetRange > 0 ? mRandom.nextInt(offsetRange) : 0;
        // Crops the window in source pixels and scales it by the matrix in one step, giving about
        // the view size after truncation.
        Bitmap tmpBitmap = Bitmap.createBitmap(mCoverImageBitmap, offsetX, (int)(dy / scale),
                (int)(width / scale), (int)(height / scale), matrix, true);

        // The uncropped decode is freed once the cropped copy exists.
        mCoverImageBitmap.recycle();
        mCoverImageBitmap = tmpBitmap;
    }

}
