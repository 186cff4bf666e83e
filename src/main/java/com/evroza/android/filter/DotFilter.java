/*
 * Halftone filter from GPUImage under a name of its own, with the library's default settings.
 */
package com.evroza.android.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageHalftoneFilter;

/**
 * Dot (halftone) effect.
 */
public class DotFilter extends GPUImageHalftoneFilter {
    public DotFilter() {
        super();
    }
}
