/*
 * Runs a launch loop on the view's message queue: a posted runnable launches one bubble and
 * reposts itself every LAUNCH_INTERVAL ms while the view is neither paused nor stopped and has
 * items. Each launch takes the next item in round-robin order and has the binder fill a recycled
 * or new child view. It then places the view below the bottom edge and animates it up and out with
 * an AnimatorSet. Finished sets leave mRunningAnimators, which both caps concurrency and lets
 * pause, resume and stop reach every live animation. Finished bubbles stay as invisible children
 * and queue in mRecycledViews for reuse.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * Floats the items of a list up through the view as bubbles, one after another and at most
 * maxConcurrentAnimatingItem at a time: each rises from the bottom at a random x, fades out near
 * the top and is recycled. The list repeats until stop().
 */
public class SimpleParticleView extends FrameLayout {

    /**
     * Makes or refills the bubble view for one item. convertView is a recycled bubble or null.
     */
    public interface ParticleItemViewBinder<T> {
        View bindView(View convertView, T data);
    }

    /**
     * A rise lasts three launch intervals; with the default cap of 1, ticks during a rise are
     * skipped, so the next bubble starts at the first tick after the previous one ends.
     */
    private static final long RISE_DURATION = 3600L;
    private static final long LAUNCH_INTERVAL = 1200L;

    private final Random mRandom = new Random();
    private final Deque<View> mRecycledViews = new ArrayDeque<>();
    private final List<Animator> mRunningAnimators = new ArrayList<>();
    private List<?> mDataList = new ArrayList<>();
    private ParticleItemViewBinder mBinder;
    private int mMaxConcurrentAnimatingItem = 1;
    private int mNextIndex;
    private boolean mPaused;
    private boolean mStopped;

    private final Runnable mLaunchRunnable = new Runnable() {
        @Override
        public void run() {
            launchNext();
            scheduleNext();
        }
    };

    public SimpleParticleView(@NonNull Context context) {
        super(context);
    }

    public SimpleParticleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleParticleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public <T> void setParticleItemViewBinder(ParticleItemViewBinder<T> binder) {
        mBinder = binder;
    }

    public void setMaxConcurrentAnimatingItem(int max) {
        // Values below 1 become 1, so a launch can always happen.
        mMaxConcurrentAnimatingItem = Math.max(1, max);
    }

    /**
     * Replaces the items and starts floating them from the first one.
     */
    public void setDataList(List<?> dataList) {
        // The list is copied, so later changes to the caller's list don't reach the loop; null
        // becomes an empty list.
        mDataList = dataList != null ? new ArrayList<>(dataList) : new ArrayList<>();
        mNextIndex = 0;
        mStopped = false;
        // Removing the pending tick before posting keeps a single launch loop; without it each
        // call would add another.
        removeCallbacks(mLaunchRunnable);
        if (!mPaused && !mDataList.isEmpty()) {
            post(mLaunchRunnable);
        }
    }

    public void pause() {
        mPaused = true;
        removeCallbacks(mLaunchRunnable);
        for (Animator animator : mRunningAnimators) {
            animator.pause();
        }
    }

    public void resume() {
        // After stop() only setDataList restarts the loop, and resume leaves mPaused set in that
        // case.
        if (mStopped) {
            return;
        }
        mPaused = false;
        for (Animator animator : mRunningAnimators) {
            animator.resume();
        }
        removeCallbacks(mLaunchRunnable);
        if (!mDataList.isEmpty()) {
            postDelayed(mLaunchRunnable, LAUNCH_INTERVAL);
        }
    }

    public void stop() {
        // This is set first, so the end listeners fired by the cancels below don't offer the
        // bubbles that are about to be removed to the recycle queue.
        mStopped = true;
        removeCallbacks(mLaunchRunnable);
        // Cancelling ends each set, and its end listener removes it from mRunningAnimators, so the
        // loop walks a copy instead of the list being changed.
        for (Animator animator : new ArrayList<>(mRunningAnimators)) {
            animator.cancel();
        }
        mRunningAnimators.clear();
        removeAllViews();
        mRecycledViews.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mLaunchRunnable);
    }

    private void scheduleNext() {
        if (!mPaused && !mStopped && !mDataList.isEmpty()) {
            postDelayed(mLaunchRunnable, LAUNCH_INTERVAL);
        }
    }

    @SuppressWarnings("unchecked")
    private void launchNext() {
        // A skipped launch leaves mNextIndex as it is, so no item is passed over, and scheduleNext
        // still reposts, so the next tick tries again. A zero size means the view is not laid out
        // yet.
        if (mBinder == null || mDataList.isEmpty() || mRunningAnimators.size() >= mMaxConcurrentAnimatingItem
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Object data = mDataList.get(mNextIndex % mDataList.size());
        // Round-robin: with 3 items and mNextIndex 2, item 2 is shown and the index wraps to 0.
        mNextIndex = (mNextIndex + 1) % mDataList.size();

        View convertView = mRecycledViews.poll();
        final View bubble = mBinder.bindView(convertView, data);
        if (bubble == null) {
            return;
        }
        // A recycled bubble is still a child of this view, and adding it again would throw.
        if (bubble.getParent() == null) {
            addView(bubble);
        }
        bubble.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        int maxX = Math.max(0, getWidth() - bubble.getMeasuredWidth());
        // The random x keeps the bubble inside the view: a width of 1080 and a bubble of 200 give
        // maxX 880 and nextInt(881), so 0 to 880 px.
        bubble.setTranslationX(maxX > 0 ? mRandom.nextInt(maxX + 1) : 0);
        bubble.setTranslationY(getHeight());
        bubble.setAlpha(0f);
        bubble.setVisibility(VISIBLE);

        // The bubble runs from translationY equal to the height (just below the view) to minus its
        // own height (just above it).
        float endY = -bubble.getMeasuredHeight();
        ObjectAnimator rise = ObjectAnimator.ofFloat(bubble, View.TRANSLATION_Y, getHeight(), endY);
        rise.setInterpolator(new DecelerateInterpolator(0.8f));
        // Four alpha keyframes split the run into thirds: fade in, hold, fade out.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(bubble, View.ALPHA, 0f, 1f, 1f, 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(rise, alpha);
        set.setDuration(RISE_DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRunningAnimators.remove(animation);
                bubble.setVisibility(INVISIBLE);
                if (!mStopped) {
                    mRecycledViews.offer(bubble);
                }
            }
        });
        mRunningAnimators.add(set);
        set.start();
    }
}
