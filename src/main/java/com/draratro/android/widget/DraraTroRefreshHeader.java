/*
 * Drives a ProgressBar supplied from outside from the refresh layout's callbacks; the header view
 * has no drawing of its own and only holds its place behind the content. During a pull, onMoving
 * fills the bar in proportion to the drag percent. onStateChanged stores the newest state and maps
 * it to one of four static helpers that reset, spin, fill up or hide the bar. onMoving reads that
 * stored state so the pull stops moving the bar once a refresh is released, running or finishing.
 * Until setProgressBar is called, only the moving listener is told anything.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.draratro.android.log.AppLogger;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;

public class DraraTroRefreshHeader extends View implements RefreshHeader {

    /**
     * Set only through setProgressBar; while null, state changes and pull steps leave every bar
     * alone.
     */
    private ProgressBar mProgressBar;
    /**
     * Last state passed to onStateChanged; null before the first change, which onMoving treats
     * like a pulling state.
     */
    private RefreshState mRefreshState;
    private MovingListener mMovingListener;

    /**
     * Receives every onMoving offset together with the max drag height, whatever the refresh state
     * is.
     */
    public interface MovingListener {
        void onMoving(int offset, int extendHeight);
    }

    public DraraTroRefreshHeader(Context context) {
        this(context, null);
    }

    public DraraTroRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraraTroRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // FixedBehind keeps this header still behind the content while the content slides over it.
        return SpinnerStyle.FixedBehind;
    }

    @Override
    public void setPrimaryColors(int... colors) {
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        if (mRefreshState == RefreshState.Refreshing || mRefreshState == RefreshState.RefreshReleased
                || mRefreshState == RefreshState.RefreshFinish) {
            // 刷新或刚松手或刚完成刷新时不允许显示滚动
        } else {
            if (mProgressBar != null) {
                // Percent is capped at 1 so overdrag keeps the bar full: with a max of 100,
                // percent 0.37 shows 37 and percent 1.4 shows 100.
                mProgressBar.setProgress((int) (mProgressBar.getMax() * Math.min(1f, percent)));
            }
        }
        // Called even while refreshing; maxDragHeight is handed over as the extendHeight argument.
        if (mMovingListener != null) {
            mMovingListener.onMoving(offset, maxDragHeight);
        }
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        AppLogger.debug("oldState = %s,newState = %s", oldState.name(), newState.name());
        // Stored before the null check so onMoving's gating works even when no bar was set.
        mRefreshState = newState;
        if (mProgressBar == null) {
            return;
        }
        // States not listed here leave the bar exactly as it is.
        switch (newState) {
            case PullDownToRefresh:
                showRefreshBegin(mProgressBar);
                break;
            case RefreshReleased:
            // Released and Refreshing both ask for the spin; the second call returns early because
            // the rotation is already attached.
            case Refreshing:
                animateRefreshing(mProgressBar);
                break;
            case RefreshFinish:
                animateRefreshFinished(mProgressBar, null);
                break;
            case None:
            case PullDownCanceled:
                hideRefresh(mProgressBar);
                break;
            default:
                break;
        }
    }

    /**
     * Prepares the bar for a new pull: visible, fully opaque, no rotation left over from the last
     * refresh, and progress back at zero.
     */
    public static void showRefreshBegin(ProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setAlpha(1f);
        progressBar.clearAnimation();
        progressBar.setProgress(0);
    }

    /**
     * Attaches an endless rotation about the bar's own centre, one full turn per 1500 ms; the
     * early return on an attached animation keeps repeated calls from restarting the turn.
     */
    public static void animateRefreshing(ProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }
        if (progressBar.getAnimation() != null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // If the pull left the bar full it is cut back to 20, so with a max of 100 a fifth remains
        // while spinning; any other progress is kept.
        if (progressBar.getProgress() == progressBar.getMax()) {
            progressBar.setProgress(20);
        }
        RotateAnimation rotateAnimation = new RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(1500);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        progressBar.startAnimation(rotateAnimation);
    }

    /**
     * Animates the progress property from its current value up to max in 400 ms; the rotation
     * keeps running until hideRefresh clears it.
     */
    public static void animateRefreshFinished(ProgressBar progressBar, Animator.AnimatorListener listener) {
        if (progressBar == null) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), progressBar.getMax());
        animator.setDuration(400);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * GONE also frees the bar's layout space, and clearing the animation stops the spin.
     */
    public static void hideRefresh(ProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        progressBar.clearAnimation();
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        return 100;//延迟100毫秒之后再弹回
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public boolean autoOpen(int duration, float dragRate, boolean animationOnly) {
        // No open animation of its own: auto open is left to the layout.
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }

    public void setMovingListener(MovingListener movingListener) {
        mMovingListener = movingListener;
    }

}
