/*
 * Draws a dashed selection rectangle over a view and plays a two-pass background shine on it. The
 * view is held weakly, so each method checks it before use. setSelected turns the outline on or
 * off and invalidates the view, and draw must be called from the view's own drawing code.
 * startShine swaps in a shine background whose alpha fades up and then down, repeats once after a
 * short pause, and then puts the earlier background back. cancelShine, which release also calls,
 * stops a run early; the same end callback restores the background in that case.
 */
package com.evroza.android.poster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evroza.android.AppResources;

import java.lang.ref.WeakReference;

public class EditElementStroke {

    /**
     * Ease-out curve 1 - (t - 1)^4 starts fast and finishes slowly; at t = 0.5 it already gives
     * 0.9375, so the shine is mostly visible early.
     */
    private static final TimeInterpolator easeOutQuart = new TimeInterpolator() {
        @Override
        public float getInterpolation(float input) {
            return -((input - 1) * (input - 1) * (input - 1) * (input - 1) - 1);
        }
    };

    /**
     * Ease-in curve t^4 gives 0.0625 at t = 0.5, so the fade-out stays bright and drops late.
     */
    private static final TimeInterpolator easeInQuart = new TimeInterpolator() {
        @Override
        public float getInterpolation(float input) {
            return input * input * input * input;
        }
    };

    /**
     * Held weakly so this helper does not keep a detached view alive; any dereference may return
     * null.
     */
    private WeakReference<View> viewRef;
    private boolean selected;
    private Paint strokePaint;
    /**
     * Current shine run; null before the first start and after cancelShine.
     */
    private AnimatorSet shineAnimator;

    public EditElementStroke(View view) {
        viewRef = new WeakReference<>(view);
        // Default outline is 2 px wide and red, with 10 px dashes and 10 px gaps; setStrokeColor
        // can replace the colour.
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(Color.RED);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    public void setSelected(boolean selected) {
        // The view is invalidated only on a real change, which avoids redundant redraws.
        if (this.selected != selected) {
            this.selected = selected;
            if (viewRef.get() != null) {
                viewRef.get().invalidate();
            }
        }
    }

    public void draw(Canvas canvas) {
        if (selected && viewRef.get() != null) {
            // Inset by 2 px on each side, so a 100 x 50 view gets the rectangle (2, 2)-(98, 48).
            canvas.drawRect(2, 2, viewRef.get().getWidth() - 2, viewRef.get().getHeight() - 2, strokePaint);
        }
    }

    public void startShine() {
        if (viewRef.get() != null) {
            runShineAnimation();
        }
    }

    private void runShineAnimation() {
        // A run already in progress is left alone rather than restarted.
        if (shineAnimator != null && shineAnimator.isStarted()) {
            return;
        }
        View view = viewRef.get();
        // Captured so it can be put back once the shine ends or is cancelled.
        Drawable originalDrawable = view.getBackground();
        view.setBackground(ContextCompat.getDrawable(view.getContext(), AppResources.Drawables.bg_editable_item_shine));
        // Alpha rises from 0 to 255 over 800 ms, then the second animator lowers it from 255 to 0
        // over 400 ms; both write onto whatever background the view has at that moment.
        ValueAnimator appearAnimator = ValueAnimator.ofInt(0, 255).setDuration(800);
        appearAnimator.setInterpolator(easeOutQuart);
        appearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getBackground().setAlpha((Integer) animation.getAnimatedValue());
            }
        });
        ValueAnimator disappearAnimator = ValueAnimator.ofInt(255, 0).setDuration(400);
        disappearAnimator.setInterpolator(easeInQuart);
        disappearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getBackground().setAlpha((Integer) animation.getAnimatedValue());
            }
        });
        shineAnimator = new AnimatorSet();
        shineAnimator.addListener(new AnimatorListenerAdapter() {

            // Set after the first pass, so the second end restores the background instead of
            // looping.
            private boolean restarted;

            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Cleared on every start, including the delayed replay.
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The first clean end schedules a single replay after 200 ms. The end of that
                // replay, or any cancelled end, restores the original background, so an
                // uninterrupted shine is two 1200 ms passes.
                if (restarted || cancelled) {
                    view.setBackground(originalDrawable);
                } else {
                    restarted = true;
                    shineAnimator.setStartDelay(200);
                    shineAnimator.start();
                }
            }
        });
        // The appear animator finishes before the disappear animator starts, which makes one 1200
        // ms pass.
        shineAnimator.play(appearAnimator).before(disappearAnimator);
        shineAnimator.start();
    }

    public void cancelShine() {
        if (shineAnimator != null) {
            shineAnimator.cancel();
            // Cleared so the next startShine builds a fresh set.
            shineAnimator = null;
        }
    }

    public void release() {
        cancelShine();
    }

    /**
     * Implemented by views that own a stroke helper, so callers can reach the helper without
     * knowing the view type.
     */
    public interface IEditStroke {

        @NonNull
        EditElementStroke getEditElementStroke();
    }
}
