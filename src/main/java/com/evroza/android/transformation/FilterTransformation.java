/*
 * Glide bitmap transformation. Each transform decodes the LUT file, renders the input through
 * GPUImage with a LookupFilter, then frees the GPU image and the LUT bitmap. equals, hashCode and
 * updateDiskCacheKey all derive from the LUT path, so Glide keys transformed results by that path.
 */
package com.evroza.android.transformation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.draratro.android.app.AppContext;
import com.evroza.android.filter.LookupFilter;

import java.security.MessageDigest;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Glide transformation drawing the image through the LUT filter at lutPath (filter thumbnails).
 * Without a readable LUT the image is left as it is.
 */
public class FilterTransformation extends BitmapTransformation {
    private static final String ID = "com.evroza.android.transformation.FilterTransformation";

    private final String mLutPath;

    public FilterTransformation(String lutPath) {
        mLutPath = lutPath;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The LUT is decoded on every call. A null path or a failed decode returns the input
        // unchanged.
        Bitmap lut = mLutPath == null ? null : BitmapFactory.decodeFile(mLutPath);
        if (lut == null) {
            return toTransform;
        }
        // false marks the LUT as decoded here and not taken from Glide's bitmap pool.
        LookupFilter filter = new LookupFilter(lut, false);
        GPUImage gpuImage = new GPUImage(AppContext.getContext());
        try {
            gpuImage.setImage(toTransform);
            gpuImage.setFilter(filter);
            Bitmap result = gpuImage.getBitmapWithFilterApplied();
            // If rendering yields null, the untouched input is returned.
            return result != null ? result : toTransform;
        } finally {
            // Because this is in finally, the GPU image and the LUT bitmap are freed even when
            // rendering throws.
            gpuImage.deleteImage();
            filter.recycleBitmap();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FilterTransformation) {
            String other = ((FilterTransformation) o).mLutPath;
            return mLutPath == null ? other == null : mLutPath.equals(other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The ID prefix keeps the hash distinct from a plain path string. A null path hashes as
        // the prefix plus "null", which stays consistent with equals treating two null paths as
        // equal.
        return (ID + mLutPath).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // CHARSET is Glide's UTF-8 constant for keys, so the same path always produces the same
        // disk cache key.
        messageDigest.update((ID + mLutPath).getBytes(CHARSET));
    }
}
