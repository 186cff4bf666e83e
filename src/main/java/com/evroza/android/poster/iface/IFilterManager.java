package com.evroza.android.poster.iface;

import io.reactivex.e;

import jp.co.cyberagent.android.gpuimage.a.d;

public interface IFilterManager {
    /**
     * Returns an e of d for a long effect ID and a filter name.
     */
    e<d> getFilter(long effectId, String filter);
}
