/*
 * Glide bitmap transformation that scales an image to fill the requested size and keeps the
 * top-left corner, cutting off whatever overflows on the right or bottom. Equality, hash and the
 * disk-cache key all derive from one fixed ID, so every instance is interchangeable for caching.
 * The output bitmap comes from Glide's pool and is drawn with a shared filtering paint.
 */
package com.draratro.android.download.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class TopCropTransformation extends BitmapTransformation {

    private static final String ID = "com.draratro.android.download.glide.TopCrop";

    /**
     * These bytes feed updateDiskCacheKey, so changing ID invalidates the cached results of this
     * transformation.
     */
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private static final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool,
                               @NonNull Bitmap toTransform,
                               int outWidth,
                               int outHeight) {
        return cropTop(pool, toTransform, outWidth, outHeight);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TopCropTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }

    public static Bitmap cropTop(@NonNull BitmapPool pool,
                                 @NonNull Bitmap inBitmap,
                                 int outWidth,
                                 int outHeight) {
        // When the input is already the target size, it is returned untouched and no pool bitmap
        // is taken.
        if (inBitmap.getWidth() == outWidth && inBitmap.getHeight() == outHeight) {
            return inBitmap;
        }

        final float scale;
        final float dx;
        final float dy;
        Matrix m = new Matrix();
        // The cross-multiplied aspect comparison avoids division. A 400x200 source going into
        // 100x100 gives 40000 > 20000, so height drives the scale (0.5) and the 200-wide result
        // overflows to the right.
        if (inBitmap.getWidth() * outHeight > outWidth * inBitmap.getHeight()) {
            scale = (float) outHeight / (float) inBitmap.getHeight();
            dx = (outWidth - inBitmap.getWidth() * scale) * 0.5f;
            dy = 0;
        } else {
            // Otherwise width drives the scale: a 200x400 source going into 100x100 scales by 0.5
            // to 100x200, and the lower half is cut off.
            scale = (float) outWidth / (float) inBitmap.getWidth();
            dx = 0;
            dy = (outHeight - inBitmap.getHeight() * scale) * 0.5f;
        }

        // Only scale, no translation: the image stays anchored at the top-left corner
        m.setScale(scale, scale);

        // The pooled bitmap keeps the source config and falls back to ARGB_8888 when getConfig
        // returns null.
        Bitmap result = pool.get(outWidth, outHeight, getSafeConfig(inBitmap));
        TransformationUtils.setAlpha(inBitmap, result);
        drawScaled(inBitmap, result, m);
        return result;
    }

    private static void drawScaled(@NonNull Bitmap inBitmap, @NonNull Bitmap result, Matrix m) {
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(inBitmap, m, PAINT);
        releaseCanvas(canvas);
    }

    private static void releaseCanvas(Canvas canvas) {
        // Detaching the bitmap drops the canvas's reference to the pooled result.
        canvas.setBitmap(null);
    }

    @NonNull
    private static Bitmap.Config getSafeConfig(@NonNull Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }
}
