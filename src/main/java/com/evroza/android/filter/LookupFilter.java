package com.evroza.android.filter;

import android.graphics.Bitmap;

/**
 * A photo filter given as a LUT image (downloaded filter packages).
 */
public class LookupFilter extends IntensityFilter {
    public LookupFilter(Bitmap lut, boolean bitmapFromPool) {
        super(lut, bitmapFromPool);
    }
}
