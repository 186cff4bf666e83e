/*
 * Reports a view's width or height, falling back to its layout params before layout has measured
 * it, and returning 0 for a null view.
 */
package com.evroza.android.utils;

import android.view.View;

public class ViewSizes {

  public static int getViewWidth(View view) {
    if (view == null) return 0;

    int width = view.getWidth();
    if (width > 0) {
      return width;
    }
    if (view.getLayoutParams() != null) {
      // This may be a negative MATCH_PARENT or WRAP_CONTENT constant rather than pixels.
      return view.getLayoutParams().width;
    }
    return 0;
  }

  public static int getViewHeight(View view) {
    if (view == null) return 0;

    int height = view.getHeight();
    if (height > 0) {
      return height;
    }
    if (view.getLayoutParams() != null) {
      return view.getLayoutParams().height;
    }
    return 0;
  }

}
