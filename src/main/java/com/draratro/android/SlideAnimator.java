/*
 * Slides a view vertically and fades it at the same time, and remembers whether it is shown so
 * that repeated calls in one direction do nothing. slide picks the offsets and alphas.
 * startAnimation derives the target visibility from the direction and animates only when it
 * changes.
 */
package com.draratro.android;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import com.weltezo.android.widget.ease.EaseInterpolators;

public class SlideAnimator {

    private View view;
    private boolean visible = true;

    public SlideAnimator(View view) {
        this.view = view;
    }

    public void slide(boolean slideIn) {
        if (slideIn) {
            // Slide in moves from 30% of the view's own height above its place down to its place
            // while alpha goes from 0 to 1. Slide out reverses both.
            startAnimation(-0.3f, 0.f, 0.f, 1.f);
        } else {
            startAnimation(0.f, -0.3f, 1.f, 0.f);
        }
    }

    private void startAnimation(float fromY, float toY, float fromA, float toA) {
        // Only slide in has fromY < toY (-0.3 < 0). Because visible starts true, a first
        // slide(true) does nothing.
        boolean betterVisibleValue = fromY < toY;
        if (visible != betterVisibleValue) {
            visible = betterVisibleValue;
            AnimationSet set = new AnimationSet(true);
            Interpolator i = SlideAnimator::interpolate;
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, fromY,
                    Animation.RELATIVE_TO_SELF, toY);
            AlphaAnimation alphaAnimation = new AlphaAnimation(fromA, toA);
            set.addAnimation(translateAnimation);
            set.addAnimation(alphaAnimation);
            // fillAfter keeps the end state after the 400 ms run, so a slid-out view stays
            // transparent and offset.
            set.setFillAfter(true);
            set.setDuration(400);
            set.setInterpolator(i);
            view.startAnimation(set);
        }
    }

    private static float interpolate(float progress) {
        return EaseInterpolators.interpolator.getInterpolation(progress);
    }


}
