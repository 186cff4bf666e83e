/*
 * Clips a FrameLayout, and everything drawn inside it, to a rounded rectangle. Each constructor
 * call installs an outline provider and turns on outline clipping. The provider reads the shared
 * radius field whenever the view asks for its outline, so setCornerRadii only has to store the
 * radius and call invalidateOutline to make the view fetch a fresh outline.
 */
package com.weltezo.android.widget.round;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * FrameLayout whose outline, and so its children, is clipped to rounded corners.
 */
public class RoundFrameLayout extends FrameLayout {
    private int mCornerRadius;

    public RoundFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public RoundFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOutlineProvider(new RoundOutlineProvider());
        setClipToOutline(true);
    }

    /**
     * Same radius, in px, for all four corners.
     */
    public RoundFrameLayout setCornerRadii(int radius) {
        // Negative radii are clamped to 0, which gives square corners instead of an invalid
        // outline.
        mCornerRadius = Math.max(0, radius);
        invalidateOutline();
        return this;
    }

    private class RoundOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            // The rectangle spans the view's current width and height from its top-left corner,
            // with the stored radius on all four corners.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
        }
    }
}
