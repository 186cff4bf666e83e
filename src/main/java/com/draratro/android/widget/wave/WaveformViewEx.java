/*
 * Draws the normalized frame gains as vertical lines centred on the view's middle, one column per
 * frame, starting at frame mOffset. The selection, the offset and the playback marker are all in
 * frame (pixel) units. millisecsToPixels and pixelsToMillisecs convert using the sample rate and
 * samples per frame. Touch input drags through the clamped setOffset, which notifies the listener;
 * a tap moves the selection. Every draw ends with a waveformDraw callback.
 */
package com.draratro.android.widget.wave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draratro.android.widget.wave.soundfile.SoundFile;

/**
 * Waveform of a {@link SoundFile}, one pixel per frame: a selection [start, end] (pixels) is
 * drawn highlighted, a finger drag scrolls the waveform, a tap moves the selection (same length)
 * to the tapped pixel. Positions given to the listener's selection update are in milliseconds.
 */
public class WaveformViewEx extends View {

    public interface WaveformListener {
        void waveformDraw();

        void waveformSelectionUpdate(int left, int right);

        void waveformOffsetUpdate(int offsetPixel);
    }

    private final Paint mLinePaint = new Paint();
    private final Paint mSelectedLinePaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Paint mPlaybackPaint = new Paint();
    private final Paint mTimecodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SoundFile mSoundFile;
    /**
     * Holds one entry per frame, each 0..1000. It stays empty until a file is set, so maxPos is 0
     * and onDraw draws no lines.
     */
    private int[] mHeights = new int[0];
    /**
     * The frame shown at x = 0. It is kept in [0, max(0, maxPos - width)].
     */
    private int mOffset;
    private int mSelectionStart;
    private int mSelectionEnd;
    /**
     * -1 shows no marker, because no drawn position is negative.
     */
    private int mPlaybackPos = -1;
    private boolean mDrawBorder = true;
    private boolean mDrawTimeCode = true;
    private WaveformListener mListener;

    /**
     * mDownX, mDownOffset and mDragged carry the gesture state from ACTION_DOWN to ACTION_UP.
     */
    private float mDownX;
    private int mDownOffset;
    private boolean mDragged;

    public WaveformViewEx(Context context) {
        this(context, null);
    }

    public WaveformViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(0xFF9E9E9E);
        mSelectedLinePaint.setColor(0xFFFF5A5F);
        mBorderPaint.setColor(0xFF424242);
        mBorderPaint.setStrokeWidth(2f);
        mPlaybackPaint.setColor(Color.WHITE);
        mPlaybackPaint.setStrokeWidth(2f);
        mTimecodePaint.setColor(0xFF757575);
        mTimecodePaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setDrawBorder(boolean drawBorder) {
        mDrawBorder = drawBorder;
        invalidate();
    }

    public void setDrawTimeCode(boolean drawTimeCode) {
        mDrawTimeCode = drawTimeCode;
        invalidate();
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
        int[] gains = soundFile.getFrameGains();
        // max starts at 1, so an all-silent file divides by 1 and not by 0.
        int max = 1;
        for (int gain : gains) {
            max = Math.max(max, gain);
        }
        // heights as a fraction (0..1000) of the loudest frame
        mHeights = new int[gains.length];
        for (int i = 0; i < gains.length; i++) {
            // The long product avoids int overflow. For example, a gain of 500 with max 2000 gives
            // 250.
            mHeights[i] = (int) (gains[i] * 1000L / max);
        }
        // A new file resets the scroll position and leaves an empty selection at 0.
        mOffset = 0;
        mSelectionStart = 0;
        mSelectionEnd = 0;
        invalidate();
    }

    public int maxPos() {
        return mHeights.length;
    }

    public int millisecsToPixels(int msecs) {
        if (mSoundFile == null) {
            return 0;
        }
        // frames = ms * sampleRate / (1000 * samplesPerFrame). For example, at 44100 Hz with 1024
        // samples per frame, 1000 ms gives 44100000 / 1024000 = 43 (truncated).
        return (int) ((long) msecs * mSoundFile.getSampleRate() / (1000L * mSoundFile.getSamplesPerFrame()));
    }

    public int pixelsToMillisecs(int pixels) {
        if (mSoundFile == null || mSoundFile.getSampleRate() == 0) {
            return 0;
        }
        // This is the inverse, also truncated. For example, 43 px gives 43 * 1024000 / 44100 = 998
        // ms, so a round trip can lose a few milliseconds.
        return (int) ((long) pixels * 1000L * mSoundFile.getSamplesPerFrame() / mSoundFile.getSampleRate());
    }

    public void setParameters(int start, int end, int offset) {
        mSelectionStart = Math.max(0, start);
        mSelectionEnd = Math.min(maxPos(), Math.max(mSelectionStart, end));
        // Unlike setOffset, this sets the offset without notifying the listener.
        mOffset = clampOffset(offset);
        invalidate();
    }

    public int getStart() {
        return mSelectionStart;
    }

    public int getEnd() {
        return mSelectionEnd;
    }

    /**
     * Scrolls so the end of the waveform is at the right edge.
     */
    public void scrollToEnd() {
        // The offset goes through setOffset's clamp, so a waveform narrower than the view stays at
        // offset 0.
        setOffset(maxPos() - getWidth());
    }

    /**
     * X in the window of a waveform position (pixels).
     */
    public int posToWindowX(int pos) {
        int[] location = new int[2];
        getLocationInWindow(location);
        // For example, a view at window x 50 with pos 300 and offset 200 gives 150.
        return location[0] + pos - mOffset;
    }

    public void setPlaybackInMills(int msecs) {
        // Stored in frames so onDraw can compare it with each column's position.
        mPlaybackPos = millisecsToPixels(msecs);
        invalidate();
    }

    private void setOffset(int offset) {
        int clamped = clampOffset(offset);
        // Only a real change redraws and notifies, so drags held against a clamp limit send no
        // repeated offset updates.
        if (clamped != mOffset) {
            mOffset = clamped;
            invalidate();
            if (mListener != null) {
                mListener.waveformOffsetUpdate(mOffset);
            }
        }
    }

    private int clampOffset(int offset) {
        // getWidth is 0 before the first layout, so the upper bound is then maxPos itself.
        int max = Math.max(0, maxPos() - getWidth());
        return Math.max(0, Math.min(offset, max));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownOffset = mOffset;
                mDragged = false;
                // Returning true from ACTION_DOWN is what lets this view receive the later MOVE
                // and UP events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // dx is positive when the finger moves left, which shows later frames. It is
                // measured from the down point, not added per event, so rounding does not build
                // up.
                int dx = (int) (mDownX - event.getX());
                // Any move beyond 4 px marks the gesture as a drag, so ACTION_UP will not move the
                // selection. Smaller moves still scroll.
                if (Math.abs(dx) > 4) {
                    mDragged = true;
                }
                setOffset(mDownOffset + dx);
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragged) {
                    int length = mSelectionEnd - mSelectionStart;
                    // The tapped frame is offset + x, clamped so the whole selection fits in [0,
                    // maxPos]. For example, with length 100, maxPos 1000, offset 200 and a tap at
                    // 850, 1050 is capped to 900.
                    int start = Math.max(0, Math.min(maxPos() - length, mOffset + (int) event.getX()));
                    mSelectionStart = start;
                    mSelectionEnd = start + length;
                    invalidate();
                    if (mListener != null) {
                        // The listener receives milliseconds, while getStart and getEnd return
                        // frames.
                        mListener.waveformSelectionUpdate(pixelsToMillisecs(mSelectionStart),
                                pixelsToMillisecs(mSelectionEnd));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int center = height / 2;
        for (int x = 0; x < width; x++) {
            int pos = mOffset + x;
            if (pos >= mHeights.length) {
                break;
            }
            // For example, a view height of 200 with an entry of 500 gives h = 500 * 100 / 1000 =
            // 50, so the line runs from 50 to 151.
            int h = mHeights[pos] * (height / 2) / 1000;
            // The highlight covers the half-open range [start, end), so the end frame is drawn
            // unselected.
            Paint paint = pos >= mSelectionStart && pos < mSelectionEnd ? mSelectedLinePaint : mLinePaint;
            canvas.drawLine(x, center - h, x, center + 1 + h, paint);
            if (pos == mPlaybackPos) {
                canvas.drawLine(x, 0, x, height, mPlaybackPaint);
            }
        }
        if (mDrawBorder) {
            // Borders are drawn at view x = pos - offset and may fall outside the visible area.
            canvas.drawLine(mSelectionStart - mOffset, 0, mSelectionStart - mOffset, height, mBorderPaint);
            canvas.drawLine(mSelectionEnd - mOffset, 0, mSelectionEnd - mOffset, height, mBorderPaint);
        }
        if (mDrawTimeCode && mSoundFile != null) {
            // a second mark every second
            int pxPerSecond = Math.max(1, millisecsToPixels(1000));
            // The first mark is the last whole second at or before the offset. For example, 43 px
            // per second with offset 100 starts at 86, drawn at x = -14. The text size serves as
            // the baseline y, so labels sit just below the top edge.
            for (int pos = (mOffset / pxPerSecond) * pxPerSecond; pos < mOffset + width; pos += pxPerSecond) {
                canvas.drawText(String.valueOf(pixelsToMillisecs(pos) / 1000), pos - mOffset, mTimecodePaint.getTextSize(), mTimecodePaint);
            }
        }
        if (mListener != null) {
            // Called on every draw, so a listener can keep other views in step with this one.
            mListener.waveformDraw();
        }
    }
}
