/*
 * Reads dimension and colour resources through the application context from AppContext, so callers
 * need no Context; getDimension returns pixels.
 */
package com.draratro.android.utils;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;

import com.draratro.android.app.AppContext;

public class ResourceUtils {
    public static float getDimension(@DimenRes int id) {
        return AppContext.getContext().getResources().getDimension(id);
    }

    public static int getColor(@ColorRes int id) {
        return androidx.core.content.ContextCompat.getColor(AppContext.getContext(), id);
    }
}
