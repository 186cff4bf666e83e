// Stand-in for the Matisse gallery picker's UI helper under its shrunk name: a(context, size) is
// the number of grid columns that gives cells close to size pixels across the screen (at least 1).
package com.zhihu.matisse.internal.a;

import android.content.Context;

public final class f {

    public static int a(Context context, int gridExpectedSize) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int spanCount = Math.round(screenWidth / (float) gridExpectedSize);
        return Math.max(1, spanCount);
    }
}
