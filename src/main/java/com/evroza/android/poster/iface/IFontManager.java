package com.evroza.android.poster.iface;

import android.graphics.Typeface;

import io.reactivex.e;

public interface IFontManager {
    /**
     * Resolves an int font code to a Typeface wrapped in an e.
     */
    e<Typeface> getTypeFace(int fontCode);
}
