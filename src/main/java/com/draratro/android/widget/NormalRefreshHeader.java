/*
 * Provides a pull-to-refresh header for SmartRefreshLayout. It inflates a layout holding a
 * progress bar, keeps the FixedBehind spinner style and records each state the layout reports;
 * most of its RefreshHeader callbacks do nothing. Four static helpers drive any ProgressBar
 * through one refresh: showRefreshBegin resets it, animateRefreshing spins it,
 * animateRefreshFinished fills its progress to the maximum, and hideRefresh hides it and stops the
 * spin.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.draratro.android.log.AppLogger;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.gallavik.pin.R;

/** 统一的头部下拉刷新样式 */
public class NormalRefreshHeader extends LinearLayout implements RefreshHeader {

  private ProgressBar mProgressBar;
  /**
   * Holds the last state passed to onStateChanged; it is null until the first call.
   */
  private RefreshState mRefreshState;

  public NormalRefreshHeader(Context context) {
    this(context, null);
  }

  public NormalRefreshHeader(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NormalRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    inflate(context, R.layout.layout_normal_refresh_header, this);
    mProgressBar = findViewById(R.id.pb_loading);
  }

  @NonNull
  @Override
  public View getView() {
    return this;
  }

  @NonNull
  @Override
  public SpinnerStyle getSpinnerStyle() {
    // FixedBehind keeps the header in place behind the content while the content is dragged down.
    return SpinnerStyle.FixedBehind;
  }

  @Override
  public void setPrimaryColors(int... colors) {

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
  public void onInitialized(
      @NonNull RefreshKernel kernel, int mPrimaryColor, int mAccentColor) {}

  @Override
  public void onHorizontalDrag(
      float percentX, int offsetX, int offsetMax) {}

  @Override
  public void onReleased(@NonNull RefreshLayout layout, int height, int maxDragHeight) {}

  @Override
  public void onStartAnimator(@NonNull RefreshLayout layout, int height, int maxDragHeight) {}

  @Override
  public void onMoving(
      boolean isDragging,
      float percent,
      int offset,
      int height,
      int maxDragHeight) {

    if (mRefreshState != RefreshState.Refreshing
        && mRefreshState != RefreshState.RefreshReleased
        && mRefreshState != RefreshState.RefreshFinish) {
      ProgressBar progressBar = mProgressBar;
    }
  }

  /**
   * The layout waits this many milliseconds after a refresh ends before closing the header.
   */
  @Override
  public int onFinish(@NonNull RefreshLayout layout, boolean success) {
    return 100;
  }

  @Override
  public void onStateChanged(
      @NonNull RefreshLayout refreshLayout,
      @NonNull RefreshState oldState,
      @NonNull RefreshState newState) {
    // Every transition is logged before it is stored.
    AppLogger.log("oldState = %s,newState = %s", oldState.name(), newState.name());
    mRefreshState = newState;
    switch (newState) {
      case PullDownToRefresh:
        break;
      default:
        break;
    }
  }

  /**
   * Clearing the animation here also lets a later animateRefreshing call start a new rotation,
   * since that method returns early while an animation is set.
   */
  public static void showRefreshBegin(final ProgressBar pbLoading) {
    if (pbLoading == null) return;
    pbLoading.setVisibility(VISIBLE);
    pbLoading.setAlpha(1f);
    pbLoading.clearAnimation();
    pbLoading.setProgress(0);
  }

  public static void animateRefreshing(final ProgressBar pbLoading) {
    // The getAnimation check keeps repeated calls from restarting the rotation. A bar left at its
    // maximum by animateRefreshFinished is set back to 20 so it does not spin as a full bar.
    if (pbLoading == null || pbLoading.getAnimation() != null) return;
    pbLoading.setVisibility(VISIBLE);
    if (pbLoading.getProgress() == pbLoading.getMax()) {
      pbLoading.setProgress(20);
    }
    // Makes one full turn about the bar's centre every 1500 ms. A repeat count of -1 repeats
    // without end, until clearAnimation is called.
    RotateAnimation rotateAnimation =
        new RotateAnimation(
            0,
            360f,
            Animation.RELATIVE_TO_SELF,
            .5f,
            Animation.RELATIVE_TO_SELF,
            .5f);
    rotateAnimation.setDuration(1500);
    rotateAnimation.setRepeatMode(Animation.RESTART);
    rotateAnimation.setRepeatCount(-1);
    pbLoading.startAnimation(rotateAnimation);
  }

  public static void animateRefreshFinished(
      final ProgressBar pbLoading, Animator.AnimatorListener listener) {
    if (pbLoading == null) return;
    // Animates the "progress" property through setProgress over 400 ms, from the current value to
    // the maximum (for example 20 to 100 when the max is 100). The listener lets the caller hide
    // the bar when the animation ends.
    ObjectAnimator oa =
        ObjectAnimator.ofInt(pbLoading, "progress", pbLoading.getProgress(), pbLoading.getMax());
    oa.setDuration(400);
    if (listener != null) {
      oa.addListener(listener);
    }
    oa.start();
  }

  public static void hideRefresh(final ProgressBar pbLoading) {
    if (pbLoading == null) return;
    // Clearing the animation ends the endless rotation started by animateRefreshing.
    pbLoading.setVisibility(GONE);
    pbLoading.clearAnimation();
  }
}
