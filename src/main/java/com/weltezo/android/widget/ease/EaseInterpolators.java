package com.weltezo.android.widget.ease;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

/**
 * Shared easing curves of the app's animations (cubic-bezier control points as in CSS).
 */
public class EaseInterpolators {

    /** ease: cubic-bezier(0.25, 0.1, 0.25, 1). */
    public static final Interpolator DEFAULT = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);

    /** Material standard curve for elements moving on screen. */
    public static final Interpolator STANDARD = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    /** Strong deceleration for elements that enter and draw attention. */
    public static final Interpolator EMPHASIZED = new PathInterpolator(0.2f, 0f, 0f, 1f);

    /** Quick press-down/release scale of tappable items. */
    public static final Interpolator CLICK_SCALE = new PathInterpolator(0.33f, 0f, 0.67f, 1f);

    /** Scale with a slight overshoot at the end. */
    public static final Interpolator SCALE = new OvershootInterpolator(1.2f);

    /** Smooth scale in and out. */
    public static final Interpolator SCALE_EASE = new PathInterpolator(0.42f, 0f, 0.58f, 1f);

    /** Scrolling / dragging settle. */
    public static final Interpolator SCROLL_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /** Switching between two views (in and out animations). */
    public static final Interpolator SWITCH_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    /** Sliding a thumb or panel sideways. */
    public static final Interpolator TRANSLATE = new AccelerateDecelerateInterpolator();

    /**
     * Rebound of a pull-to-refresh list back to rest: fast start, long soft end.
     */
    public static final Interpolator REBOUND = new DecelerateInterpolator(2f);

    /** Gentler rebound. */
    public static final Interpolator REBOUND_EASE = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);

    // Names used by the other modules for the same curves.
    public static final Interpolator rebound = REBOUND;
    public static final Interpolator reboundInterpolator = REBOUND;
    public static final Interpolator interpolator = REBOUND;
    public static final Interpolator sInterpolator = REBOUND;
    public static final Interpolator reboundEase = REBOUND_EASE;
    public static final Interpolator scaleInterpolator = SCALE_EASE;
    public static final Interpolator slideInterpolator = STANDARD;

    /** Dimming a background in or out. */
    public static final Interpolator dimInterpolator = new LinearInterpolator();

    /** One smooth swing of a repeating (reversing) float animation. */
    public static final Interpolator repeatInterpolator = new AccelerateDecelerateInterpolator();
}
