/*
 * Glide bitmap transformation that center-crops the source to the requested output size and then
 * rounds its corners by a fixed radius in pixels, with both steps taking bitmaps from Glide's
 * pool.
 */
package com.gallavik.pin.transform;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class RoundedCornersTransform extends BitmapTransformation {
    private int radius;

    public RoundedCornersTransform(int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Cropping first means the radius applies to the final outWidth by outHeight bitmap, so
        // the corner size does not depend on the source's dimensions.
        Bitmap src = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        return TransformationUtils.roundedCorners(pool, src, radius);
    }

    // The radius is not written into the cache key.
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    }
}
