/*
 * Draws a circular record button whose look follows a seven-value state: callers move it between
 * recording, paused, stopped and playing through the public methods, and each call sets mState and
 * then animates or invalidates. onSizeChanged must run before the first draw, because it sets the
 * background radius, the diagonal gradient shared by both paints and the icon bounds. While
 * recording or resumed, a ValueAnimator shrinks the background into a small rounded square and a
 * ring shows setCurrentDuration against the max duration. Pausing or stopping grows the background
 * back to a full circle.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.util.DensityUtil;
import com.gallavik.pin.R;

/**
 * 录音按钮
 */

public class RecordProgressButton extends View {
    // ValueAnimator 中间动画时长，影响到收缩 background 和我还原 background
    private static final int DEFAULT_ANIMATOR_DURATION = 400;

    /**
     * Corner radii the background animates between: 90dp is large enough that the rounded rect
     * reads as a circle, and 2dp leaves a near-square stop shape.
     */
    private static final int BACKGROUND_MAX_ROUND_CONNER = DensityUtil.dp(90.0F);
    private static final int BACKGROUND_MIN_ROUND_CONNER = DensityUtil.dp(2.0F);


    private Context mContext;

    /**
     * Only startRecording and resumeRecording states draw the progress ring, and drawIcon draws no
     * icon for those two.
     */
    private static final int STATE_DEFAULT = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_STOP_RECORDING = 3;
    private static final int STATE_PAUSE_RECORDING = 4;
    private static final int STATE_RESUME_RECORDING = 5;
    private static final int STATE_PLAYING = 6;
    private static final int STATE_STOP_PLAYING = 7;


    /**
     * Used as the divisor for the progress sweep, in the same unit as setCurrentDuration.
     */
    private static final int DEFAULT_MAX_DURATION = 6000;


    private Paint mBackgroundPaint;
    private Paint mProgressPaint;
    /**
     * 按钮的状态
     */
    private int mState = STATE_DEFAULT;

    private RectF mProgressRect;

    /**
     * Half-width of the square background, animated between mStopDrawableSize / 2 and
     * mBackgroundMaxRadius.
     */
    private float mBackgroundRadius;
    private float mBackgroundMaxRadius;


    private long mMaxDuration = DEFAULT_MAX_DURATION;//录音最长时长
    private long mCurrentDuration;

    private int mProgressStrokeWidth = DensityUtil.dp(2.0F);

    private int mWidth;
    private int mHeight;
    private Drawable mRecordDrawable;
    private Drawable mPlayDrawable;
    private Drawable mPauseDrawable;
    /**
     * Target edge of the shrunk background while recording: the animators stop the radius at half
     * of this, 11dp.
     */
    private int mStopDrawableSize; // stop icon 的 size
    private float mBackgroundRoundConner = BACKGROUND_MAX_ROUND_CONNER;

    private ValueAnimator mStartRecordingAnimator;
    private ValueAnimator mStopRecordingAnimator;

    public RecordProgressButton(Context context) {
        this(context, null);
    }

    public RecordProgressButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordProgressButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private void init() {

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressStrokeWidth);

        // All three icons are tinted white with SRC_IN so they show over the gradient background.
        mRecordDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_mic);
        mRecordDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        mPlayDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_play);
        mPlayDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        mPauseDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_svg_pause);
        mPauseDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        mProgressRect = new RectF();

        mStopDrawableSize = DensityUtil.dp(22.0F);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // The full radius comes from the width alone, so the button is laid out as a circle on a
        // square view.
        mBackgroundRadius = mWidth / 2f;
        mBackgroundMaxRadius = mBackgroundRadius;

        // The gradient and icon bounds depend on the view size, so both are rebuilt on every size
        // change.
        updatePaintColor();
        updateIconSize();
    }

    private void updateIconSize() {
        // Centres a 32dp icon: with a 64dp-wide view the offset is 16dp on each side, so bounds
        // run from 16dp to 48dp.
        int offset = (mWidth - DensityUtil.dp(32.0F)) / 2;
        int offsetY = (mHeight - DensityUtil.dp(32.0F)) / 2;
        mPlayDrawable.setBounds(offset, offsetY, mWidth - offset, mHeight - offsetY);
        mPauseDrawable.setBounds(offset, offsetY, mWidth - offset, mHeight - offsetY);
        mRecordDrawable.setBounds(offset, offsetY, mWidth - offset, mHeight - offsetY);
    }

    private void updatePaintColor() {
        // One diagonal gradient from the top-left to the bottom-right corner is shared by the fill
        // and the ring, so both match.
        Shader mShader = new LinearGradient(0, 0, mWidth, mHeight,
                ContextCompat.getColor(getContext(), R.color.colorPrimaryStart),
                ContextCompat.getColor(getContext(), R.color.colorPrimaryEnd),
                Shader.TileMode.MIRROR);
        mBackgroundPaint.setShader(mShader);
        mProgressPaint.setShader(mShader);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Background first so the icon and ring are painted over it.
        drawBackground(canvas);
        drawIcon(canvas);
        if (mState == STATE_RECORDING || mState == STATE_RESUME_RECORDING) {
            drawProgress(canvas);
        }
    }

    private void drawBackground(Canvas canvas) {
        // The same value is used as top and left, so the square sits centred only when width
        // equals height.
        float left = mWidth / 2f - mBackgroundRadius;
        float right = left + mBackgroundRadius * 2;

        canvas.drawRoundRect(left, left, right, right, mBackgroundRoundConner, mBackgroundRoundConner, mBackgroundPaint);

    }


    private void drawProgress(Canvas canvas) {
        // A faint full ring at alpha 51 out of 255 is drawn first as the track, then the opaque
        // arc on top.
        mProgressPaint.setAlpha(51);
        canvas.drawArc(mProgressRect, -90, 360, false, mProgressPaint);
        float borderWidth = mProgressStrokeWidth / 2f;
        mProgressPaint.setAlpha(255);
        // Insets the oval by half the stroke width so the 2dp stroke stays inside the view bounds
        // instead of being clipped.
        mProgressRect.set(borderWidth, borderWidth, mWidth - borderWidth, mHeight - borderWidth);
        // With the default max of 6000 and a current duration of 1500, the sweep is 90 degrees,
        // starting at -90 (twelve o'clock) and running clockwise.
        float sweepAngle = mCurrentDuration * 360f / (float) mMaxDuration;
        canvas.drawArc(mProgressRect, -90, sweepAngle, false, mProgressPaint);
    }

    private void drawIcon(Canvas canvas) {
        switch (mState) {
            case STATE_DEFAULT:
            case STATE_PAUSE_RECORDING: {
                // 未录音或暂停录音
                mRecordDrawable.draw(canvas);
                break;
            }
            case STATE_STOP_RECORDING:
            case STATE_STOP_PLAYING: {
                // 停止录音，点击可以播放
                mPlayDrawable.draw(canvas);
                break;
            }
            case STATE_PLAYING: {
                // 正在播放，点击停止播放
                mPauseDrawable.draw(canvas);
                break;
            }
        }
    }

    private void startRecordingAnimation() {
        mStartRecordingAnimator = ValueAnimator.ofFloat(1.0f, 0);
        mStartRecordingAnimator.setDuration(DEFAULT_ANIMATOR_DURATION);
        mStartRecordingAnimator.setInterpolator(new DecelerateInterpolator());
        mStartRecordingAnimator.addUpdateListener(animation -> {
            // getAnimatedFraction runs 0 to 1 regardless of the 1-to-0 values, so the radius
            // shrinks from full to mStopDrawableSize / 2 and the corner from 90dp to 2dp.
            mBackgroundRadius = (mBackgroundMaxRadius - (mBackgroundMaxRadius - mStopDrawableSize / 2.0f) * animation.getAnimatedFraction());
            mBackgroundRoundConner = (BACKGROUND_MAX_ROUND_CONNER - (BACKGROUND_MAX_ROUND_CONNER - BACKGROUND_MIN_ROUND_CONNER) * animation.getAnimatedFraction());
            invalidate();
        });
        mStartRecordingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                mBackgroundRadius = 0;
                invalidate();
            }
        });
        mStartRecordingAnimator.start();
    }

    private void stopRecordingAnimation() {
        mStopRecordingAnimator = ValueAnimator.ofFloat(0, 1);
        mStopRecordingAnimator.setDuration(DEFAULT_ANIMATOR_DURATION);
        mStopRecordingAnimator.setInterpolator(new DecelerateInterpolator());
        mStopRecordingAnimator.addUpdateListener(animation -> {
            // Mirror of the start animation: radius grows from mStopDrawableSize / 2 back to full
            // and the corner from 2dp back to 90dp.
            mBackgroundRadius = (mStopDrawableSize / 2f +
                    (mBackgroundMaxRadius - mStopDrawableSize / 2.0f) * animation.getAnimatedFraction());

            mBackgroundRoundConner = (BACKGROUND_MIN_ROUND_CONNER +
                    (BACKGROUND_MAX_ROUND_CONNER - BACKGROUND_MIN_ROUND_CONNER) * animation.getAnimatedFraction());
            invalidate();
        });
        mStopRecordingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // A cancelled grow still ends at the full circle radius.
                mBackgroundRadius = mBackgroundMaxRadius;
                invalidate();
            }
        });
        mStopRecordingAnimator.start();
    }

    public void setMaxDuration(long maxDuration) {
        mMaxDuration = maxDuration;
    }

    public void startRecording() {
        // The state is set before the animation starts so frames drawn during the shrink already
        // show the ring.
        mState = STATE_RECORDING;
        startRecordingAnimation();
    }

    public void pauseRecording() {
        mState = STATE_PAUSE_RECORDING;
        stopRecordingAnimation();
    }

    public void resumeRecording() {
        mState = STATE_RESUME_RECORDING;
        startRecordingAnimation();
    }

    public void stopRecording() {
        mState = STATE_STOP_RECORDING;
        stopRecordingAnimation();
    }

    /**
     * Playing states only swap the icon, with no background animation.
     */
    public void startPlaying() {
        mState = STATE_PLAYING;
        invalidate();
    }

    public void stopPlaying() {
        mState = STATE_STOP_PLAYING;
        invalidate();
    }

    public void reset() {
        mState = STATE_DEFAULT;
        invalidate();
    }

    /**
     * True for the three states that show the play or pause icon, meaning a recording exists to
     * play.
     */
    public boolean isInPlayStatus() {
        return mState == STATE_STOP_RECORDING || mState == STATE_PLAYING || mState == STATE_STOP_PLAYING;
    }

    public void setCurrentDuration(long currentDuration) {
        // Redraws at once so the ring follows each progress update.
        mCurrentDuration = currentDuration;
        invalidate();
    }
}
