/*
 * Counts down to a fixed end time, with ticks posted on a main-thread Handler. start computes the
 * end time from elapsedRealtime and posts the first tick at once. Each tick computes the time
 * left; when that is not positive it finishes, otherwise it reports the value and posts itself
 * again. mRunning, read and written under the instance lock, lets cancel and finish stop a tick
 * that is already queued.
 */
package com.draratro.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Countdown on the main thread that also reports a cancel. The offset (ms) is added to the time
 * left before it is reported and checked, e.g. -80 lets the last tick land on the end.
 */
public class CustomCountdownTimer {

    public interface TimerTickListener {
        void onTick(long millisUntilFinished);

        void onFinish();

        void onCancel();
    }

    private final long mMillisInFuture;
    private final long mInterval;
    private final TimerTickListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mOffset;
    private long mStopTime;
    private boolean mRunning;

    public CustomCountdownTimer(long millisInFuture, long interval, TimerTickListener listener) {
        mMillisInFuture = millisInFuture;
        mInterval = interval;
        mListener = listener;
    }

    public void setOffset(long offset) {
        mOffset = offset;
    }

    public synchronized void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        // A zero or negative duration finishes at once, with no tick.
        if (mMillisInFuture <= 0) {
            finish();
            return;
        }
        mStopTime = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.post(mTick);
    }

    public synchronized void cancel() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mHandler.removeCallbacks(mTick);
        // onCancel fires only while the timer is running, so cancelling twice, or after finish,
        // reports nothing.
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    private void finish() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
        if (mListener != null) {
            mListener.onFinish();
        }
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            synchronized (CustomCountdownTimer.this) {
                if (!mRunning) {
                    return;
                }
                long left = mStopTime - SystemClock.elapsedRealtime() + mOffset;
                if (left <= 0) {
                    finish();
                    return;
                }
                if (mListener != null) {
                    // For example, with 3000 ms, interval 1000 and offset -80, ticks report about
                    // 2920, 1920 and 920. The last delay is then min(1000, 920), and the next run
                    // finds left <= 0 and finishes. A positive offset is capped here at the full
                    // duration.
                    mListener.onTick(Math.min(left, mMillisInFuture));
                }
                mHandler.postDelayed(this, Math.min(mInterval, left));
            }
        }
    };
}
