/*
 * Builds and restyles drawables for views, reading colors and resources through the AppContext
 * context. The rounded-corner helpers replace a view background only when it is a plain
 * ColorDrawable. They rebuild it as a GradientDrawable of the same color with per-corner radii,
 * which expandCornerRadii turns into the x/y pairs GradientDrawable expects. Other helpers make
 * gradient and solid shapes, recolor the first two children of a StateListDrawable, blend ARGB
 * colors and tint resource drawables.
 */
package com.weltezo.android.util;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.draratro.android.app.AppContext;
import com.gallavik.pin.R;

public class DrawableUtils {
    /**
     * Dims the view to 60% while it is pressed.
     */
    public static void applyPressedState(View v) {
        if (v == null) {
            return;
        }
        StateListAnimator animator = new StateListAnimator();
        // The pressed state is added before the empty state set. A StateListAnimator uses the
        // first entry that matches, and the empty set matches every state, so it must come last or
        // the pressed entry would never run.
        animator.addState(new int[]{android.R.attr.state_pressed},
                ObjectAnimator.ofFloat(v, View.ALPHA, 0.6f).setDuration(100));
        animator.addState(new int[0], ObjectAnimator.ofFloat(v, View.ALPHA, 1f).setDuration(100));
        v.setStateListAnimator(animator);
    }

    public static View roundCorners(View v) {
        // A negative radius from ViewUtils.getCircleRadius leaves the view unchanged.
        float radius = ViewUtils.getCircleRadius(v);
        if (radius < 0)
            return v;
        return applyCornerRadii(v, new float[]{radius, radius, radius, radius});
    }

    public static View roundCorners(View v, float radius) {
        return applyCornerRadii(v, new float[]{radius, radius, radius, radius});
    }

    /**
     * Radii run top-left, top-right, bottom-right, bottom-left. Null input returns null. A
     * background that is not a ColorDrawable is left as it is, and the view is still returned.
     */
    public static View applyCornerRadii(View v, float[] cornerRadii) {
        if (v == null || cornerRadii == null) {
            return null;
        }
        if (v.getBackground() instanceof ColorDrawable) {
            // setBackgroundKeepPadding replaces the background while leaving the view's padding as
            // it was.
            ViewUtils.setBackgroundKeepPadding(v,
                    createSolidDrawableWithRadii(((ColorDrawable) v.getBackground()).getColor(), cornerRadii));
        }
        return v;
    }

    public static Drawable createGradientBackground(int cornerRadius) {

        int[] colors = new int[2];
        int gradientColor1 = ContextCompat.getColor(AppContext.getContext(),
                R.color.primarytheme1_2);
        int gradientColor2 = ContextCompat.getColor(AppContext.getContext(),
                R.color.primarytheme1_3);
        colors[0] = gradientColor1;
        colors[1] = gradientColor2;
        // The gradient runs left to right between the two theme colors primarytheme1_2 and
        // primarytheme1_3.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gd.setCornerRadius(cornerRadius);
        return gd;
    }

    public static Drawable createGradientBackgroundWithAlpha(int cornerRadius, int alpha) {

        int[] colors = new int[2];
        int gradientColor1 = ContextCompat.getColor(AppContext.getContext(),
                R.color.primarytheme1_2);
        int gradientColor2 = ContextCompat.getColor(AppContext.getContext(),
                R.color.primarytheme1_3);
        colors[0] = gradientColor1;
        colors[1] = gradientColor2;
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gd.setCornerRadius(cornerRadius);
        // GradientDrawable alpha runs from 0 (transparent) to 255 (opaque).
        gd.setAlpha(alpha);
        return gd;
    }

    public static Drawable createGradientDrawable(GradientDrawable.Orientation orientation, @ColorInt int left, @ColorInt int right) {
        int[] colors = new int[]{left, right};
        return new GradientDrawable(orientation, colors);
    }

    public static Drawable createSolidDrawable(@ColorInt int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static Drawable createSolidDrawableWithRadii(@ColorInt int color,
                                                        @Size(4) float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadii(expandCornerRadii(radii));
        return drawable;
    }

    private static float[] expandCornerRadii(@Size(4) float[] src) {
        // GradientDrawable needs an x and a y radius for each corner, so each value is doubled,
        // for example {4, 8, 12, 16} becomes {4, 4, 8, 8, 12, 12, 16, 16}. Fewer than four entries
        // throw ArrayIndexOutOfBoundsException.
        return new float[]{src[0], src[0], src[1], src[1], src[2], src[2], src[3], src[3]};
    }

    public static Drawable setStateColors(Drawable drawable, int pressedColor, int normalColor) {
        if (drawable instanceof StateListDrawable) {
            try {
                // mutate keeps the color change from reaching other drawables that share the same
                // constant state.
                StateListDrawable stateListDrawable = (StateListDrawable) drawable.mutate();
                DrawableContainer.DrawableContainerState stateListState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
                Drawable[] children = stateListState.getChildren();
                // Child 0 is taken as the normal state and child 1 as the pressed state. A cast
                // failure or a missing child is swallowed, and the drawable is returned as it was.
                GradientDrawable pressedDrawable = (GradientDrawable) children[1];
                GradientDrawable defaultDrawable = (GradientDrawable) children[0];
                defaultDrawable.setColor(normalColor);
                pressedDrawable.setColor(pressedColor);
            } catch (Throwable ignored) {
            }
        }
        return drawable;
    }

    public static int evaluateArgb(int colorFrom, int colorTo, float fraction) {
        ArgbEvaluator evaluator = new ArgbEvaluator();
        // Each ARGB channel is blended separately: fraction 0 gives colorFrom, and 1 gives
        // colorTo.
        return (Integer) evaluator.evaluate(fraction, colorFrom, colorTo);
    }

    public static Drawable getTintedDrawable(@DrawableRes int id, @ColorInt int color) {
        // mutate stops the tint from changing every other user of the same drawable resource.
        Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(AppContext.getContext(), id).mutate());
        DrawableCompat.setTintList(d, ColorStateList.valueOf(color));
        return d;
    }
}
