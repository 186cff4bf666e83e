/*
 * Two-label toggle built from an inflated layout: an indicator view slides across the inner width,
 * and the label text colors swap with the state. Clicks toggle the state and report user=true.
 * setChecked reports user=false, and only when the state actually changes. Movement depends on the
 * measured width, so onLayout snaps the indicator into place, while later changes animate
 * translationX between 0 and the fraction from calcTranslatePercent.
 */
package com.draratro.android.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltezo.android.res.Styleable;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.gallavik.pin.R;

public class CustomSwitch extends RelativeLayout {

    private TextView mLeftText;
    private TextView mRightText;

    private View mIndicator;
    private boolean mIsChecked;

    private static final int ANIMATE_DURATION = 400;

    private OnCheckChangedListener mListener;

    private int mCheckTextColor;
    private int mUncheckTextColor;

    public interface OnCheckChangedListener {
        void onCheckChanged(boolean check, boolean user);
    }

    public CustomSwitch(Context context) {
        this(context, null);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.custom_switch, this, true);

        mIndicator = findViewById(R.id.v_indicator);
        mLeftText = findViewById(R.id.tv_left);
        mRightText = findViewById(R.id.tv_right);

        // Runs before the colors are read, so both color fields are still 0 here. The two
        // setTextColor calls after recycle apply the real unchecked colors.
        setCheckedInner(false, false);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                Styleable.CustomSwitch, defStyleAttr, defStyleRes);

        mCheckTextColor = typedArray.getColor(0, context.getResources().getColor(R.color.textColorPrimaryDark));
        mUncheckTextColor = typedArray.getColor(1, Color.WHITE);

        typedArray.recycle();

        mLeftText.setTextColor(mCheckTextColor);
        mRightText.setTextColor(mUncheckTextColor);

        // Each click flips the state with animation; the listener is told after the colors and
        // animation are updated.
        setOnClickListener(v -> {
            boolean checked = !isChecked();
            setCheckedInner(checked, true);
            if (null != mListener) {
                mListener.onCheckChanged(checked, true);
            }
        });
    }

    /**
     * When checked, the right label gets mCheckTextColor and the left one mUncheckTextColor;
     * unchecked reverses them. animation is false only in the call from init.
     */
    private void setCheckedInner(boolean checked, boolean animation) {
        mIsChecked = checked;
        if (mIsChecked) {
            mLeftText.setTextColor(mUncheckTextColor);
            mRightText.setTextColor(mCheckTextColor);
            if (animation) {
                playCheckedAnimation();
            }
        } else {
            mLeftText.setTextColor(mCheckTextColor);
            mRightText.setTextColor(mUncheckTextColor);
            if (animation) {
                playUncheckedAnimation();
            }
        }
    }

    public void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    public void setChecked(boolean checked, boolean notify) {
        // Setting the current state again does nothing, not even a listener call.
        if (mIsChecked != checked) {
            setCheckedInner(checked, true);
            if (null != mListener && notify) {
                mListener.onCheckChanged(checked, false);
            }
        }
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    private void playCheckedAnimation() {
        playAnimation(0, calcTranslatePercent());
    }

    private void playUncheckedAnimation() {
        playAnimation(calcTranslatePercent(), 0);
    }

    /**
     * Fraction of the inner width the indicator travels: 1 - (indicator width + margins) / inner
     * width. For example, an inner width of 200 and an indicator of 96 with 2px margins on each
     * side give 1 - 100/200 = 0.5, a 100px shift.
     */
    private float calcTranslatePercent() {
        if (getWidth() > 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mIndicator.getLayoutParams();
            return 1f - (float) (mIndicator.getWidth() + params.leftMargin + params.rightMargin)
                    / (float) (getWidth() - getPaddingStart() - getPaddingEnd());
        } else {
            // Before layout the width is 0, so the indicator is not moved here; its position is
            // applied once layout runs.
            return 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only on a size change. It recomputes the resting offset so that a state set before
        // layout, when no animation could run, shows correctly.
        if (changed) {
            mIndicator.setTranslationX(mIsChecked
                    ? (getWidth() - getPaddingStart() - getPaddingEnd()) * calcTranslatePercent() : 0);
        }
    }

    private void playAnimation(float from, float to) {
        if (getWidth() == 0) {
            return;
        }
        // Both endpoints scale the fraction by the width minus padding, matching the resting
        // position set in onLayout.
        int innerWidth = getWidth() - getPaddingStart() - getPaddingEnd();
        ObjectAnimator animator = ObjectAnimator.ofFloat(mIndicator, "translationX",
                innerWidth * from, innerWidth * to);
        animator.setDuration(ANIMATE_DURATION);
        animator.setInterpolator(input -> EaseInterpolators.TRANSLATE.getInterpolation(input));
        animator.start();
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        this.mListener = listener;
    }
}
