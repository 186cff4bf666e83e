/*
 * Adds nothing to LottieAnimationView: each of the three constructors passes its arguments
 * straight to the matching parent constructor, so it behaves as the library view under this class
 * name.
 */
package com.weltezo.android.widget.lottie;

import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;

/**
 * The app's LottieAnimationView, usable by class name in layouts.
 */
public class QrLottieAnimationView extends LottieAnimationView {

    public QrLottieAnimationView(Context context) {
        super(context);
    }

    public QrLottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QrLottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
