/*
 * Counts down from mFromNumber to mToNumber, one animation cycle per number. startCountDown resets
 * the view and calls startAnimations, which shows the current number while animating its text size
 * from mFromTextSize to mToTextSize and fading it in, then fades it out. The end listener
 * decrements the number and starts the next cycle; after the last number, onCountdownOver fires.
 * stopCountdown clears isCountDown before cancelling, so the cancel reports onCountdownInterrupt
 * and the end callback that follows stops the chain.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.weltezo.android.res.Styleable;
import com.weltezo.android.widget.ease.EaseInterpolators;

public class CountdownView extends AppCompatTextView {

    private static final String TAG = "CountdownView";

    private AnimatorSet mAnimatorSet;

    private static final int    DEFAULT_FROM_NUMBER    = 3;
    private static final int    DEFAULT_TO_NUMBER      = 1;
    private static final int    DEFAULT_FROM_TEXT_SIZE = 200;
    private static final float  DEFAULT_FROM_ALPHA     = 0;
    private static final float  DEFAULT_TO_ALPHA       = 0.5f;
    private static final int    DEFAULT_SCALE_DURATION = 500;
    private static final int    DEFAULT_ALPHA_DURATION = 250;


    private int mFromTextSize = DEFAULT_FROM_TEXT_SIZE;

    private int mToTextSize = 120;

    private float mFromAlpha = DEFAULT_FROM_ALPHA;

    private float mToAlpha = DEFAULT_TO_ALPHA;

    private int mScaleDuration = DEFAULT_SCALE_DURATION;

    private int mAlphaDuration = DEFAULT_ALPHA_DURATION;

    private int   mFromNumber = DEFAULT_FROM_NUMBER;
    private int   mToNumber = DEFAULT_TO_NUMBER;
    private int   mCurrentNumber = DEFAULT_FROM_NUMBER;
    /**
     * Guards against overlapping runs, and is checked in the end listener to break the chain after
     * stopCountdown.
     */
    private volatile boolean isCountDown   = false;

    private OnCountdownOverCallback mCallback;

    public interface OnCountdownOverCallback {

        /**
         * 当 CountdownView 倒计时结束后调用
         */
        void onCountdownOver();

        /**
         * 当 CountdownView 倒计时中断是调用
         */
        void onCountdownInterrupt();
    }

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }

    private void initView(AttributeSet attrs, int defStyleAttr) {
        if (null != attrs) {
            TypedArray typedArray = null;
            try {
                typedArray = getContext().obtainStyledAttributes(attrs, Styleable.CountdownView, defStyleAttr, 0);
                float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
                // Sizes are read in pixels and divided by scaledDensity because setTextSize treats
                // plain numbers as sp. For example, 600px at scaledDensity 3 becomes 200sp.
                mFromTextSize = typedArray.hasValue(2) ? Math.round(typedArray.getDimensionPixelSize(2, 0) / scaledDensity) : DEFAULT_FROM_TEXT_SIZE;
                mToTextSize = typedArray.hasValue(5) ? Math.round(typedArray.getDimensionPixelSize(5, 0) / scaledDensity) : 120;
                mFromAlpha = typedArray.getFloat(0, DEFAULT_FROM_ALPHA);
                mToAlpha = typedArray.getFloat(3, DEFAULT_TO_ALPHA);
                mFromNumber = typedArray.getInt(1, DEFAULT_FROM_NUMBER);
                mToNumber = typedArray.getInt(4, DEFAULT_TO_NUMBER);

            } finally {
                if (null != typedArray) {
                    typedArray.recycle();
                }
            }
        }

        // The view starts by showing mFromNumber at mFromAlpha, which is 0 by default, so it stays
        // invisible until a countdown runs.
        mCurrentNumber = mFromNumber;
        resetView();
    }

    /**
     * 重置 view 到初始状态
     */
    private void resetView() {
        setText(String.valueOf(mFromNumber));
        setTextSize(mFromTextSize);
        setAlpha(mFromAlpha);
    }

    /**
     * Only stores the new start number; the shown text changes on the next startCountDown, which
     * calls resetView.
     */
    public void setMaxCountNumber(int fromNumber) {
        mFromNumber = fromNumber;
        mCurrentNumber = fromNumber;
    }

    /**
     * 开始倒计时
     */
    public void startCountDown() {
        // A second start while a countdown is running is ignored.
        if (isCountDown) {
            return;
        }
        isCountDown = true;

        resetView();
        mCurrentNumber = mFromNumber;

        startAnimations();
    }

    /**
     * 是否正在倒计时
     */
    public boolean isCountDown() {
        return isCountDown;
    }

    private void startAnimations() {
        setText(String.valueOf(mCurrentNumber));
        // With the defaults, each number shrinks from 200sp to 120sp while alpha rises from 0 to
        // 0.5 over 500ms, then fades to 0 over 250ms. That is 750ms per number, so counting from 3
        // to 1 takes 2250ms.
        ValueAnimator scaleAnimator = ValueAnimator.ofInt(mFromTextSize, mToTextSize);
        scaleAnimator.setDuration(mScaleDuration);
        scaleAnimator.setInterpolator(EaseInterpolators.SCALE);
        scaleAnimator.addUpdateListener(valueAnimator -> CountdownView.this.setTextSize((int) valueAnimator.getAnimatedValue()));

        ObjectAnimator showAlphaAnimator = ObjectAnimator.ofFloat(CountdownView.this, View.ALPHA, mFromAlpha, mToAlpha);
        showAlphaAnimator.setDuration(mScaleDuration);

        AnimatorSet showAnimatorSet = new AnimatorSet();
        showAnimatorSet.playTogether(scaleAnimator, showAlphaAnimator);

        ObjectAnimator hideAlphaAnimator = ObjectAnimator.ofFloat(CountdownView.this, View.ALPHA, mToAlpha, 0);
        hideAlphaAnimator.setDuration(mAlphaDuration);

        mAnimatorSet = new AnimatorSet();
        // The show set plays first, then the hide animator. The listener sits on this outer set,
        // so it fires once per number.
        mAnimatorSet.play(showAnimatorSet).before(hideAlphaAnimator);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (null != mCallback) {
                    mCallback.onCountdownInterrupt();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After stopCountdown, the cancel also ends the set. This early return keeps that
                // end from counting further or reporting completion.
                if (!isCountDown) {
                    return;
                }
                // With from 3 and to 1, the cycles show 3, 2 and 1. When 1 ends, mCurrentNumber
                // equals mToNumber and the countdown is over.
                if (mCurrentNumber <= mToNumber) {
                    isCountDown = false;
                    if (null != mCallback) {
                        mCallback.onCountdownOver();
                    }
                } else {
                    mCurrentNumber--;
                    if (isCountDown) {
                        startAnimations();
                    }
                }
            }
        });
        mAnimatorSet.start();
    }

    /**
     * 停止倒计时
     */
    public void stopCountdown() {
        if (!isCountDown) {
            return;
        }
        isCountDown = false;
        // Blanks the text at once, since cancelling leaves alpha and size wherever the animation
        // stopped.
        setText("");
        if (null != mAnimatorSet && mAnimatorSet.isRunning()) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    public void setCountdownOverCallback(OnCountdownOverCallback callback) {
        mCallback = callback;
    }

}
