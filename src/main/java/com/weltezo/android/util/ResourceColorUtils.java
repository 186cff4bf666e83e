package com.weltezo.android.util;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.draratro.android.app.AppContext;

/**
 * Colors from the app resources, without a context at the call.
 */
public class ResourceColorUtils {

    @ColorInt
    public static int getColor(@ColorRes int colorRes) {
        return ContextCompat.getColor(AppContext.getContext(), colorRes);
    }
}
