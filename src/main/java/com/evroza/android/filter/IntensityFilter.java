package com.evroza.android.filter;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

/**
 * A 512x512 lookup table (LUT) filter whose strength can be changed (setIntensity, 0..1).
 * When the LUT bitmap came from Glide's bitmap pool it is handed back there on release instead of
 * being recycled ({@link #isBitmapFromPool()}).
 */
public class IntensityFilter extends GPUImageLookupFilter {
    private final boolean mBitmapFromPool;

    public IntensityFilter(Bitmap lut, boolean bitmapFromPool) {
        super();
        mBitmapFromPool = bitmapFromPool;
        setBitmap(lut);
    }

    public boolean isBitmapFromPool() {
        return mBitmapFromPool;
    }
}
