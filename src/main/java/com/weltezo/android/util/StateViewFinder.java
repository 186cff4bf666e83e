/*
 * Looks up the shared empty, error and loading state views inside a root view by fixed IDs, so any
 * screen that includes those layouts can reach them in one call. Each lookup returns null when the
 * root has no view with that ID, and a null root throws.
 */
package com.weltezo.android.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.gallavik.pin.R;

public class StateViewFinder {
  public static TextView findEmptyInfoView(View rootView) {
    return rootView.findViewById(R.id.tv_empty_info);
  }

  public static TextView findEmptyTextView(View rootView) {
    return rootView.findViewById(R.id.tv_empty);
  }

  public static ImageView findEmptyImageView(View rootView) {
    return rootView.findViewById(R.id.iv_empty);
  }

  public static TextView findErrorTextView(View rootView) {
    return rootView.findViewById(R.id.tv_error);
  }

  /**
   * The error button is returned as a TextView, which works because Button extends TextView.
   */
  public static TextView findErrorButton(View rootView) {
    return rootView.findViewById(R.id.btn_error);
  }

  public static ImageView findErrorImageView(View rootView) {
    return rootView.findViewById(R.id.iv_error);
  }

  /**
   * Returns the error container itself, so callers can show or hide the whole error state at once.
   */
  public static View findErrorRootLayout(View rootView) {
    return rootView.findViewById(R.id.error_root_layout);
  }

  public static ProgressBar findProgressBar(View rootView) {
    return rootView.findViewById(R.id.progress_bar);
  }

  public static LottieAnimationView findProgressLottie(View rootView) {
    return rootView.findViewById(R.id.progress_lottie);
  }

  /**
   * The loading tip is returned as a plain View, so callers cast it before setting text.
   */
  public static View findLoadingTipView(View rootView) {
    return rootView.findViewById(R.id.tv_loading_tip);
  }
}
