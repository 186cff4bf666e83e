package com.evroza.android.filter;

import android.graphics.Bitmap;

/**
 * The LUT image of a poster resource package ("filter_&lt;id&gt;") as a filter.
 */
public class BitmapFilter extends IntensityFilter {
    public BitmapFilter(Bitmap lut, boolean bitmapFromPool) {
        super(lut, bitmapFromPool);
    }
}
