/*
 * Shows a non-cancelable dialog that plays a looping, muted guide video from the init config. A
 * loading animation runs until the player is prepared, and a button closes the dialog.
 * onViewCreated binds the views and builds a 100 ms transition, and onPageInit starts playback.
 * The prepared callback resizes the video to its real aspect ratio, hides the loader and stores in
 * shared preferences that the guide was shown. dismiss stops and releases the player, while
 * onPause and onResume pause and restart it.
 */
package com.draratro.android.guide;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.airbnb.lottie.LottieAnimationView;
import com.au.play.exo.view.ExoVideoCallback;
import com.au.play.exo.view.ExoVideoView;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.ViewUtils;
import com.gallavik.pin.R;
import com.gallavik.pin.common.cache.ProxyCacheManager;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.lib.base.WeltezoBaseFragmentBackHandler;

public class FirstTimeClickEffectGuideDialogFragment extends WeltezoBaseDialogFragment
        implements WeltezoBaseFragmentBackHandler {

    private ExoVideoView mVideoView;
    private TextView mTvGot;
    private ViewGroup mRootView;
    private Transition mTransition;
    /**
     * Set only in onPrepared. onResume restarts playback only once this is true, so a resume that
     * comes before preparation does not start a player with nothing loaded.
     */
    private boolean isPrepared;
    private LottieAnimationView mProgressLottie;

    public static FirstTimeClickEffectGuideDialogFragment newInstance() {
        return new FirstTimeClickEffectGuideDialogFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Dims the window behind the dialog with the constant_black50 color.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                ContextCompat.getColor(getContext(), R.color.constant_black50)));
        // Outside taps and the dialog's own cancel path are disabled, so the got button is the
        // close control wired here.
        setCancelable(false);
        mRootView = view.findViewById(R.id.root_content);
        mVideoView = view.findViewById(R.id.video_view);
        mVideoView.setBackground(null);
        mTvGot = view.findViewById(R.id.got);
        DrawableUtils.roundCorners(mTvGot, DensityUtil.dpToPx(20f));
        mProgressLottie = view.findViewById(R.id.progress_lottie);
        // Tapping got runs dismiss, which also stops and releases the player.
        ViewUtils.setThrottledClickListener(mTvGot, v -> dismiss());
        showContentView();
        // changeVideoViewSize animates with this transition on mRootView, so both must be set
        // before startPlayVideo runs.
        mTransition = new AutoTransition();
        mTransition.setDuration(100);
        // Stays visible until onPrepared hides it and cancels its animation.
        showLoading();
    }

    private void showLoading() {
        // Rewinds to frame 0 so each call plays the loader from its start.
        mProgressLottie.setFrame(0);
        mProgressLottie.playAnimation();
        mProgressLottie.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        startPlayVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is null after dismiss has released the player.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null && isPrepared) {
            mVideoView.start();
        }

    }

    private void startPlayVideo() {
        // Returns with nothing loaded when the init config, its guide video info or the URL is
        // missing. GuideManager.showFirstClickEffectGuide applies the same check before it creates
        // this dialog.
        if (AppContext.getInitConfig() == null
                || AppContext.getInitConfig().foggyGuideVideoInfo == null
                || TextUtils.isEmpty(AppContext.getInitConfig().foggyGuideVideoInfo.url)) {
            return;
        }
        String url = AppContext.getInitConfig().foggyGuideVideoInfo.url;
        // Records whether the URL carries an hwRatio query parameter, so onPrepared knows whether
        // to replace that size with the video's real ratio.
        final boolean hasRatioParam = !TextUtils.isEmpty(Uri.parse(url).getQueryParameter("hwRatio"));
        // Sizes the view at once from hwRatio (height over width), or from 1.5 when the parameter
        // is absent, so space is laid out before the video loads.
        changeVideoViewSize(UriRouter.getFloatParam(Uri.parse(url), "hwRatio", 1.5f));
        // Plays through the cache proxy's URL for the source. An empty result ends setup with the
        // loader still showing.
        String proxyUrl = ProxyCacheManager.getInstance().getProxy().getProxyUrl(url);
        if (TextUtils.isEmpty(proxyUrl)) {
            return;
        }
        mVideoView.setExoVideoCallback(new ExoVideoCallback() {
            @Override
            public void onPrepared() {
                AppLogger.print("----------onPrepared: " + mVideoView.getVideoWidth() + "   " + mVideoView.getVideoHeight());
                // A ratio given in the URL wins. Otherwise the decoded size is used: 1280 wide and
                // 720 high gives 0.5625. Both dimensions must be positive so the division never
                // divides by zero.
                if (!hasRatioParam
                        && mVideoView.getVideoWidth() > 0
                        && mVideoView.getVideoHeight() > 0) {
                    float hwRatio = ((float) mVideoView.getVideoHeight() / mVideoView.getVideoWidth());
                    changeVideoViewSize(hwRatio);
                }
                mVideoView.setVisibility(View.VISIBLE);
                isPrepared = true;
                mProgressLottie.setVisibility(View.GONE);
                mProgressLottie.cancelAnimation();
                // Marks the guide as shown only once the video is ready. This is the flag that
                // GuideManager.isFirstClickEffectGuideShown reads.
                SpUtils.putBoolean(AppContext.getContext(), GuideManager.SP_NEWBIE_GUIDE_FIRST_TIME_CLICK_EFFECT_SHOWN_KEY, true);
            }
        });
        // The callback is registered before the path is set and playback is started, muted and
        // looping.
        mVideoView.setLooping(true);
        mVideoView.setVideoPath(proxyUrl);
        mVideoView.mute();
        mVideoView.start();
    }

    private void changeVideoViewSize(float hwRatio) {
        // Starts a delayed transition on the root so the layout change below animates with the 100
        // ms AutoTransition.
        TransitionManager.beginDelayedTransition(mRootView, mTransition);
        ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
        // Width is the screen width less 60 dp on each side, and height is that width times
        // hwRatio. On a 1080 px screen at density 3 this gives 1080 - 360 = 720 px wide, and with
        // a ratio of 1.5 the height is 1080 px.
        layoutParams.width = DensityUtil.getScreenWidth() - DensityUtil.dpToPx(60f) * 2;
        layoutParams.height = (int) (mVideoView.getLayoutParams().width * hwRatio);
        mVideoView.setLayoutParams(layoutParams);
    }

    @Override
    public void dismiss() {
        // After super.dismiss, stops and releases the player and clears the field. Later onPause
        // and onResume calls then skip it, and a second dismiss does not release it again.
        super.dismiss();
        if (mVideoView != null) {
            mVideoView.stop();
            mVideoView.release();
            mVideoView = null;
        }
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_newbie_fitst_time_click_effect_guide;
    }

    @Override
    public int getTheme() {
        return R.style.HashTagTemplateListDialogStyle;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
