package com.evroza.android.poster.iface;

import io.reactivex.Observable;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public interface IFilterManager {
    /**
     * Returns an Observable of the GPUImage filter for a long effect ID and a filter name.
     */
    Observable<GPUImageFilter> getFilter(long effectId, String filter);
}
