/*
 * Shows a hashtag category icon that cycles through several image URLs with an animated swap.
 * setImageUrls copies the list, resets the index and loads the first image through step. When
 * index 0 first loads successfully, the other URLs are preloaded and a self-reposting runnable
 * starts calling step every SWITCH_INTERVAL. Each Glide callback compares the list it captured
 * with mImgUrls, so results for a replaced list are dropped. A failed load is retried once, and a
 * second failure shows a bundled placeholder. Visibility changes and window attach or detach pause
 * and resume the timer.
 */
package com.gallavik.pin.module.home.templatelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ui.SimpleAnimationListener;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.app.AppContext;
import com.melbelio.easylib.util.LifecycleTracker;
import com.gallavik.pin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述:
 * hashtag分类图标组件，一个类目对应多张图片，定时轮换显示
 */
public class HashTagIconGroupView extends FrameLayout {
    /**
     * Delay in milliseconds between swaps. The runnable reposts itself with this delay, so a new
     * image starts loading every 3000 ms while the view is attached and visible.
     */
    private final static long SWITCH_INTERVAL = 3000;
    //缩放比例
    private final static float SCALE = 0.884615f;
    /**
     * Corner radius applied by the Glide RoundedCorners transform to every loaded image.
     */
    private final static int ROUND_CORNER = DensityUtil.dpToPx(6);
    /**
     * Same pixel size used for the switcher children's layout, the Glide decode override and the
     * preload size.
     */
    private final static int IMG_SIZE = DensityUtil.dpToPx(52);

    /**
     * Non-null only while a swap is scheduled. stopAnimate and the visibility handler set it back
     * to null, and countDownToAnimate creates a fresh one.
     */
    private Runnable mCountDown;
    private ImageView mIvBack;
    private ImageSwitcher mIvFront;

    // 恢复倒计时
    private boolean mNeedRestoreCountDown;

    /**
     * setImageUrls sets this to -1 so that the first increment in step lands on index 0.
     */
    private int mCurrentIndex;
    /**
     * Private copy that is replaced, never mutated, on each setImageUrls. Glide callbacks rely on
     * this identity to detect stale requests.
     */
    private List<String> mImgUrls;

    public HashTagIconGroupView(@NonNull Context context) {
        this(context, null);
    }

    public HashTagIconGroupView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HashTagIconGroupView(@NonNull Context context,
                                @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HashTagIconGroupView(@NonNull Context context,
                                @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflates straight into this FrameLayout, so the two findViewById calls below depend on
        // those ids existing in the layout.
        LayoutInflater.from(context).inflate(R.layout.layout_hashtag_icon_group, this, true);
        mIvBack = findViewById(R.id.iv_img_back);
        mIvFront = findViewById(R.id.iv_img_front);

        // 设置工厂
        mIvFront.setFactory(() -> {
            // ImageSwitcher calls this factory to create the children it alternates between when
            // each new image is set.
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(new FrameLayout.LayoutParams(IMG_SIZE, IMG_SIZE));
            return imageView;
        });

        // The switcher's initial child appears without the in-animation when the switcher is first
        // displayed. Later image changes still animate.
        mIvFront.setAnimateFirstView(false);

        // Slide distance for the incoming image. The back image moves by the same 8dp, which is
        // computed again in its listener.
        final int moveDistance = DensityUtil.dpToPx(8);

        // 进入动画：淡入、放大、平移同时进行
        AnimationSet animationIn = new AnimationSet(true);
        animationIn.addAnimation(new AlphaAnimation(0f, 1f));
        animationIn.addAnimation(
                new ScaleAnimation(SCALE, 1f, SCALE, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f));
        // The incoming image starts 8dp to the right and slides to 0. At the same time it fades in
        // and grows from SCALE to full size around its centre.
        animationIn.addAnimation(new TranslateAnimation(moveDistance, 0f, 0f, 0f));
        animationIn.setDuration(500L);
        animationIn.setInterpolator(f -> EaseInterpolators.SWITCH_INTERPOLATOR.getInterpolation(f));
        // Applies the start state (transparent, shrunk, offset) before the animation begins, so
        // the new image does not flash at full size.
        animationIn.setFillBefore(true);
        // 进入动画开始时，同步播放背后图片的动画
        animationIn.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Resets the back image to x = 0 and fully transparent on every swap. It then
                // slides 8dp right and fades in over the same 500 ms as the front image, so each
                // swap replays from the same start.
                mIvBack.setTranslationX(0);
                mIvBack.setAlpha(0f);

                ViewCompat.animate(mIvBack)
                        .translationX(DensityUtil.dpToPx(8))
                        .alpha(1f)
                        .setInterpolator(f -> EaseInterpolators.SWITCH_INTERPOLATOR.getInterpolation(f))
                        .setDuration(500L)
                        .start();
            }
        });
        mIvFront.setInAnimation(animationIn);

        // 退出动画：淡出、缩小、左移同时进行
        AnimationSet animationOut = new AnimationSet(true);
        animationOut.addAnimation(new AlphaAnimation(1f, 0f));
        animationOut.addAnimation(
                new ScaleAnimation(1f, SCALE, 1f, SCALE, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f));
        // The outgoing image slides 15dp left while it fades out and shrinks, the opposite
        // direction to the incoming one.
        animationOut.addAnimation(
                new TranslateAnimation(0f, -DensityUtil.dpToPx(15), 0f, 0f));
        animationOut.setDuration(500L);
        animationOut.setInterpolator(f -> EaseInterpolators.SWITCH_INTERPOLATOR.getInterpolation(f));
        mIvFront.setOutAnimation(animationOut);
    }

    /**
     * 一个标签分类更换多个图片，每隔 3s 匀速轮播一次
     */
    public void setImageUrls(List<String> imgUrls) {
        // Cancels any pending swap first, so an old runnable cannot step through the new list.
        stopAnimate();
        // A null list becomes empty. Copying it means later changes by the caller cannot shift the
        // index.
        mImgUrls = imgUrls == null ? new ArrayList<>() : new ArrayList<>(imgUrls);
        mCurrentIndex = -1;
        if (CollectionUtil.isEmpty(mImgUrls)) {
            // With no URLs, only the bundled drawable is shown and no timer is ever scheduled.
            mIvFront.setImageResource(R.drawable.hashtag_icon_group_bottom);
        } else {
            // firstLoad = true marks the load whose success starts preloading and the timer.
            step(true);
        }
    }

    private void step(boolean firstLoad) {
        // Wraps around: with 3 URLs the index runs 0, 1, 2, 0, … With a single URL it stays at 0.
        mCurrentIndex++;
        if (mCurrentIndex == mImgUrls.size()) {
            mCurrentIndex = 0;
        }
        loadImage(mImgUrls.get(mCurrentIndex), true, firstLoad);
    }

    private void loadImage(final String url, final boolean retryOnFail, final boolean firstLoad) {
        // When the context's lifecycle is no longer alive, nothing is requested. For a first load,
        // this also means the timer never starts.
        if (!LifecycleTracker.isAlive(getContext())) {
            return;
        }
        // Captured so the callbacks can tell whether setImageUrls replaced the list while this
        // request was in flight.
        final List<String> urls = mImgUrls;
        Glide.with(mIvFront)
                .asDrawable()
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(ROUND_CORNER)))
                .priority(Priority.IMMEDIATE)
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (urls != mImgUrls) {
                            // Returning true tells Glide the failure is handled, so the target is
                            // not notified for a stale list.
                            return true;
                        }
                        if (retryOnFail) {
                            // The retry runs only if the view is still attached, and the list is
                            // checked again when it runs. The retry passes retryOnFail = false, so
                            // each image is retried at most once.
                            AppContext.postIfViewAttached(mIvFront, () -> {
                                if (urls == mImgUrls) {
                                    reloadFallback(url, firstLoad);
                                }
                            });
                        } else {
                            // 最坏逻辑，显示兜底图
                            mIvFront.setImageResource(R.drawable.hashtag_icon_group_bottom);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (urls != mImgUrls) {
                            // Returning true keeps a stale image from reaching the target and
                            // overwriting the current list's image.
                            return true;
                        }
                        // Only the first successful load of index 0 after setImageUrls starts
                        // preloading and the timer; attaching to the window also starts the
                        // timer. Later swaps come from the runnable reposting itself.
                        if (firstLoad && mCurrentIndex == 0) {
                            // Preloads from index 1 onward. countDownToAnimate then schedules
                            // nothing unless there are at least two URLs.
                            preloadTheRest();
                            countDownToAnimate();
                        }
                        // Returning false lets Glide deliver the drawable to the target below.
                        return false;
                    }

                    private void reloadFallback(String urls, boolean firstLoad) {
                        loadImage(urls, false, firstLoad);
                    }

                })
                .override(IMG_SIZE)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        showDrawable(resource, transition);
                    }

                    protected void showDrawable(
                            @NonNull Drawable resource,
                            @Nullable Transition<? super Drawable> transition) {
                        // Setting the drawable on the ImageSwitcher moves it to its next child and
                        // plays the in and out animations configured in the constructor.
                        mIvFront.setImageDrawable(resource);
                    }
                });
    }

    /**
     * 预先加载剩余图片，提高加载速度
     */
    private void preloadTheRest() {
        if (!LifecycleTracker.isAlive(getContext())) {
            return;
        }
        // Starts after the current index. Called when index 0 loads, so a list of 4 URLs preloads
        // indices 1 to 3.
        int index = mCurrentIndex;
        while (++index < mImgUrls.size()) {
            Glide.with(mIvFront)
                    .asBitmap()
                    .load(mImgUrls.get(index))
                    .preload(IMG_SIZE, IMG_SIZE);
        }
    }


    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Pauses only if a swap was pending, and remembers to resume it. Without the flag, the
        // rotation would stay stopped after the view becomes visible again.
        if (visibility != View.VISIBLE) {
            if (mCountDown != null) {
                // 暂停倒计时，重新可见时恢复
                AppContext.removeCallbacks(mCountDown);
                mNeedRestoreCountDown = true;
                mCountDown = null;
            }
        } else {
            if (mNeedRestoreCountDown) {
                // Resuming waits a full SWITCH_INTERVAL rather than the time that was left.
                countDownToAnimate();
                mNeedRestoreCountDown = false;
            }
        }
    }

    private void countDownToAnimate() {
        // stopAnimate clears mCountDown, so a new runnable is always created below.
        stopAnimate();
        // While detached nothing is scheduled. onAttachedToWindow restarts the timer later.
        if (!isAttachedToWindow()) {
            return;
        }
        // A single image never rotates.
        if (CollectionUtil.size(mImgUrls) > 1) {
            if (mCountDown == null) {
                mCountDown = new Runnable() {
                    @Override
                    public void run() {
                        // Steps to the next image, then reposts itself. The loop continues until
                        // removeCallbacks drops it.
                        step(false);
                        AppContext.postDelayed(this, SWITCH_INTERVAL);
                    }
                };
            }
            // Makes sure only one post of this runnable is pending at a time.
            AppContext.removeCallbacks(mCountDown);
            AppContext.postDelayed(mCountDown, SWITCH_INTERVAL);
        }
    }

    private void stopAnimate() {
        if (mIvBack != null) {
            ViewCompat.animate(mIvBack).cancel();
        }
        if (mCountDown != null) {
            AppContext.removeCallbacks(mCountDown);
            mCountDown = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a reattach, restarts the timer with a full interval if more than one URL is set.
        // Detaching removed the timer and set no restore flag.
        if (mCurrentIndex >= 0 && CollectionUtil.size(mImgUrls) > 1) {
            countDownToAnimate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels both the pending swap and the back image's running animation.
        stopAnimate();
    }
}
