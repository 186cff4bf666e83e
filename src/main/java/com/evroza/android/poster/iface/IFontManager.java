package com.evroza.android.poster.iface;

import android.graphics.Typeface;

import io.reactivex.Observable;

public interface IFontManager {
    /**
     * Resolves an int font code to a Typeface wrapped in an Observable.
     */
    Observable<Typeface> getTypeFace(int fontCode);
}
