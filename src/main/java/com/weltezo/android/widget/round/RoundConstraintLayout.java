/*
 * Clips itself and its children to a rounded rectangle through its view outline.
 */
package com.weltezo.android.widget.round;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ConstraintLayout whose outline, and so its children, is clipped to rounded corners.
 */
public class RoundConstraintLayout extends ConstraintLayout {
    private int mCornerRadius;

    public RoundConstraintLayout(@NonNull Context context) {
        this(context, null);
    }

    public RoundConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The provider reads the view's current width and height each time it is asked for the
        // outline.
        setOutlineProvider(new RoundOutlineProvider());
        // Without this the outline only shapes the shadow; with it, drawing is clipped to the
        // outline.
        setClipToOutline(true);
    }

    private class RoundOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            // The rectangle covers the full bounds, and a radius of 0 gives a plain rectangle.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
        }
    }
}
