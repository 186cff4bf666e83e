/*
 * Draws a round play/pause button with a progress ring that fills clockwise from the top as
 * playback time advances. Calls to play, pause, resume and stop update a small state value that
 * picks the icon, and they start or cancel a countdown timer. While the timer runs, it ticks every
 * 16 ms, turning the remaining time into elapsed time and redrawing the ring. Elapsed time can
 * also be set from outside with updateDuration or cleared with resetPlayOffset, and the next timer
 * start continues from that value.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltezo.android.util.DensityUtil;
import com.draratro.android.utils.CustomCountdownTimer;
import com.gallavik.pin.R;

public class PlayButton extends View {
    private static final int COUNT_DOWN_INTERVAL = 16;
    private static final long DEFAULT_MAX_DURATION = 180 * 1000L;

    private static final int STATE_DEFAULT = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_PAUSE = 2;
    private static final int STATE_RESUME = 3;
    private static final int STATE_STOP = 4;

    private RectF mProgressRect;
    private Paint mProgressPaint;

    private Context mContext;
    /**
     * Full length of the ring in milliseconds, defaulting to three minutes. A value of 0 means no
     * timer is started.
     */
    private long mMaxDuration = DEFAULT_MAX_DURATION;
    /**
     * Elapsed milliseconds shown by the ring; 0 draws only the faint track.
     */
    private long mCurrentDuration;

    private int mProgressStrokeWidth = DensityUtil.dp(1.5f);
    private CustomCountdownTimer mCountDownTimer;

    private Drawable mPlayDrawable;
    private Drawable mPauseDrawable;

    private int mState = STATE_DEFAULT;

    public PlayButton(Context context) {
        this(context, null);
    }

    public PlayButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private void init() {
        mProgressRect = new RectF();
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressStrokeWidth);
        mProgressPaint.setColor(Color.WHITE);

        mPlayDrawable = ContextCompat.getDrawable(mContext,
                R.drawable.ic_svg_play);
        mPlayDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        mPauseDrawable = ContextCompat.getDrawable(mContext,
                R.drawable.ic_svg_pause);
        mPauseDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateIconSize();
        updateProgressRect();
    }

    private void updateIconSize() {
        final int dp16 = DensityUtil.dp(16);
        // Centers a 16 dp square. In a 48-pixel view where 16 dp is 32 pixels, the inset is (48 -
        // 32) / 2 = 8, giving bounds from 8 to 40.
        final int selfPaddingLeft = (getWidth() - dp16) / 2;
        final int selfPaddingTop = (getHeight() - dp16) / 2;
        mPlayDrawable.setBounds(selfPaddingLeft, selfPaddingTop, getWidth() - selfPaddingLeft, getHeight() - selfPaddingTop);
        mPauseDrawable.setBounds(selfPaddingLeft, selfPaddingTop, getWidth() - selfPaddingLeft, getHeight() - selfPaddingTop);
    }

    private void updateProgressRect() {
        // Insetting by half the stroke width keeps the whole ring inside the view, so its outer
        // half isn't clipped.
        float strokeWidthHalf = mProgressStrokeWidth / 2f;
        mProgressRect.set(
                strokeWidthHalf,
                strokeWidthHalf,
                getWidth() - strokeWidthHalf,
                getHeight() - strokeWidthHalf);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIcon(canvas);
        drawProgress(canvas);
    }

    private void drawIcon(Canvas canvas) {
        // Shows the pause icon while playing or resumed, and the play icon in every other state,
        // including stopped and paused.
        if (isPlaying()) {
            mPauseDrawable.draw(canvas);
        } else {
            mPlayDrawable.draw(canvas);
        }
    }

    public boolean isPlaying() {
        return mState == STATE_PLAY || mState == STATE_RESUME;
    }

    private void drawProgress(Canvas canvas) {
        // A full-circle track at alpha 51 (20% of 255) is drawn beneath the progress arc.
        mProgressPaint.setAlpha((int) (255 * 0.2f));
        canvas.drawArc(
                mProgressRect,
                -90f,
                360f,
                false,
                mProgressPaint
        );

        if (mCurrentDuration == 0L) {
            return;
        }

        mProgressPaint.setAlpha(255);
        // Converts the fraction of the max duration into an angle from twelve o'clock; 45000 of
        // 180000 ms gives 90 degrees.
        float sweepAngle = 360f * mCurrentDuration / mMaxDuration;
        canvas.drawArc(
                mProgressRect,
                -90f,
                sweepAngle,
                false,
                mProgressPaint
        );
    }

    private void startCountDownTimer() {
        // Any earlier timer is cancelled first, so only one at a time updates mCurrentDuration.
        cancelAuditionCountDownTimer();
        if (mMaxDuration == 0L) {
            return;
        }
        // The timer runs only for the remaining time. With a max of 180000 and 60000 elapsed, it
        // counts down 120000, and when 100000 is left onTick sets the elapsed time to 80000.
        mCountDownTimer = new CustomCountdownTimer(mMaxDuration - mCurrentDuration,
                COUNT_DOWN_INTERVAL,
                new CustomCountdownTimer.TimerTickListener() {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        mCurrentDuration = mMaxDuration - millisUntilFinished;
                        invalidate();
                    }

                    @Override
                    public void onFinish() {
                        // Running out counts as stopped and clears the ring, so the play icon
                        // returns and the next play starts from zero.
                        mState = STATE_STOP;
                        mCurrentDuration = 0L;
                        invalidate();
                    }

                    @Override
                    public void onCancel() {
                        // Only a stop clears the ring on cancel; a pause keeps the elapsed time,
                        // so resume continues from it.
                        if (mState == STATE_STOP) mCurrentDuration = 0L;
                        invalidate();
                    }
                });
        mCountDownTimer.setOffset(-80L);
        mCountDownTimer.start();
    }

    private void cancelAuditionCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    public void setMaxDuration(long maxDuration) {
        this.mMaxDuration = maxDuration;
        // Redraws with the new length; a running timer is not restarted.
        invalidate();
    }

    /**
     * Starts from whatever mCurrentDuration holds, so call resetPlayOffset first for a run from
     * zero.
     */
    public void play() {
        mState = STATE_PLAY;
        startCountDownTimer();
    }

    public void pause() {
        mState = STATE_PAUSE;
        cancelAuditionCountDownTimer();
        invalidate();
    }

    public void resume() {
        mState = STATE_RESUME;
        startCountDownTimer();
    }

    public void stop() {
        mState = STATE_STOP;
        cancelAuditionCountDownTimer();
        invalidate();
    }

    public void updateDuration(long currentDuration) {
        // No redraw is requested here. The ring shows the value on the next draw or timer tick,
        // and the next play or resume counts down from it.
        this.mCurrentDuration = currentDuration;
    }

    public void resetPlayOffset() {
        // Like updateDuration, this requests no redraw; the cleared value shows on the next draw.
        this.mCurrentDuration = 0L;
    }
}
