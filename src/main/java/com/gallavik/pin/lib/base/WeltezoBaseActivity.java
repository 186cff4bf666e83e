/*
 * Base activity that wires page-view statistics, exposure tracking, a shared header, portrait
 * locking and common error/empty/loading state views into every subclass. onCreate builds all of
 * this in a fixed order: background, orientation, header, state views, then the page-show handler.
 * The resume and stop callbacks then drive the handler, the registered exposure containers and a
 * one-shot delayed action. Subclasses customise behaviour by overriding the hook methods that
 * return defaults or do nothing here, and they receive every launch or new intent through
 * onHandleNewIntent.
 */
package com.gallavik.pin.lib.base;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.widget.WeltezoHeaderView;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.stat.PageShowStatHandler;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.stat.utextend.UtExposureHelper;
import com.draratro.android.stat.utextend.UtExposureManager;
import com.melbelio.easylib.base.view.BaseActivity;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.functions.Action;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.component.IStateViewClickListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Weltezo base activity:
 * 1. Weltezo Header View
 * 2. Swipe-back
 */
@ParallaxBack
public class WeltezoBaseActivity<T extends BaseViewModel> extends BaseActivity<T> {
    /**
     * Stays null when showDefaultHeaderView() returns false, so getHeaderView() can return null.
     */
    private WeltezoHeaderView mHeaderView;
    private PageShowStatHandler mPageShowStatHandler;

    /**
     * Holds only containers that UtExposureManager accepted. Exposure on them starts in onResume
     * and stops in onStop. Being a set, adding the same container twice keeps one entry.
     */
    private Set<ViewGroup> mExposureViewContainer = new HashSet<>();

    /**
     * Looked up from the activity's views in initCommonStateView. It is null when no view has that
     * id, which is why every use checks for null first.
     */
    private LottieAnimationView mProgressLottieView;

    /**
     * Returns "" if called before onCreate has created the handler.
     */
    public String pageName() {
        return mPageShowStatHandler != null ? mPageShowStatHandler.getPageName() : "";
    }

    /**
     * The order matters: the state views are registered after the header is inflated, and the page
     * name is resolved before the handler is built.
     */
    @CallSuper
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paints the content view white. A subclass can switch to setDarkBackground() after
        // super.onCreate.
        setLightBackground();
        if (isOrientationPortrait()) {
            // setRequestedOrientation can throw IllegalStateException. The exception is printed
            // and the activity carries on in whatever orientation it already has.
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // The header is inflated through the view delegate only when the hook allows it.
        if (showDefaultHeaderView()) {
            mHeaderView = (WeltezoHeaderView) getViewDelegate().inflateHeader(R.layout.layout_weltezo_header_view);
        }

        initCommonStateView();

        // Example: customPageName() returns null by default, TextUtils.isEmpty(null) is true, so
        // the name falls back to StatUtil's default for this activity.
        String pageName = customPageName();
        if (TextUtils.isEmpty(pageName)) {
            pageName = StatUtil.getDefaultPageName(this);
        }
        mPageShowStatHandler = new PageShowStatHandler(this, pageName);
        // The public params are read once here. Later changes reach the handler only through
        // updatePageProperties().
        mPageShowStatHandler.init(statPageShowPublicParams());


    }

    /**
     * Hook returning a new empty map on each call. Both init and updatePageProperties call it, so
     * an override should return the current values.
     */
    protected Map<String, String> statPageShowPublicParams() {
        return new HashMap<>();
    }

    /**
     * Call this after the data behind statPageShowPublicParams() changes, so the handler gets the
     * new values.
     */
    protected void updatePageProperties() {
        if (mPageShowStatHandler != null) {
            mPageShowStatHandler.updatePublicParams(statPageShowPublicParams());
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Passes the launch intent to the same hook that onNewIntent uses. It runs after onCreate,
        // so subclass views are already set up.
        onHandleNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent first, so that getIntent() inside the hook and afterwards
        // returns the newest intent.
        setIntent(intent);
        onHandleNewIntent(intent);
    }

    /**
     * Single entry point for the launch intent and every later intent. It does nothing by default.
     */
    public void onHandleNewIntent(Intent intent) {
        // for override
    }

    /**
     * Null is ignored. The container is tracked locally only if the manager reports that it added
     * it.
     */
    public void addExposureViewContainer(ViewGroup container) {
        if (container == null) {
            return;
        }
        if (UtExposureManager.getInstance().addContainer(this, container)) {
            if (mExposureViewContainer != null) {
                mExposureViewContainer.add(container);
            }
        }
    }

    /**
     * The container is dropped from the local set only when the manager reports that it removed
     * it.
     */
    public void removeExposureViewContainer(ViewGroup container) {
        if (container == null) {
            return;
        }
        if (UtExposureManager.getInstance().removeContainer(this, container)) {
            if (mExposureViewContainer != null) {
                mExposureViewContainer.remove(container);
            }
        }
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        // Start all exposure container
        for (ViewGroup container :mExposureViewContainer) {
            UtExposureHelper.startExposure(container);
        }

        if (mPageShowStatHandler != null) {
            mPageShowStatHandler.resume();
        }

        // One-shot action: it runs on the first onResume after setDelayAction and is then cleared.
        // A second set before that resume replaces the first.
        if (mDelayAction != null) {
            mDelayAction.run();
            mDelayAction = null;
        }
    }

    protected boolean showDefaultHeaderView() {
        return true;
    }

    @CallSuper
    @Override
    protected void onStop() {
        super.onStop();
        // Stop all exposure container
        for (ViewGroup container : mExposureViewContainer) {
            UtExposureHelper.stopExposure(container);
        }
    }

    protected WeltezoHeaderView getHeaderView() {
        return mHeaderView;
    }

    /**
     * Registers the error, empty and loading layouts under states 1, 2 and 3, then installs one
     * listener that reacts to each state change. Without a view delegate it returns early, which
     * leaves the state views unregistered and mProgressLottieView null.
     */
    private void initCommonStateView() {
        if (getViewDelegate() == null) return ;

        getViewDelegate().registerStateLayout(R.layout.layout_common_error, 1);
        getViewDelegate().registerStateLayout(R.layout.layout_common_empty, 2);
        getViewDelegate().registerStateLayout(R.layout.layout_common_loading, 3);

        final  WeltezoBaseActivity activity = this;
        mProgressLottieView = findViewById(R.id.progress_lottie);

        getViewDelegate().setStateListener((rootView, state) -> {
            switch (state) {
                case 1:
                    activity.resetProgressLottieView();
                    activity.onErrorViewShown(rootView);
                    View errorRetryBtn = rootView.findViewById(R.id.btn_error);
                    // A listener set through setStateViewClickListener takes precedence over this
                    // activity's own onErrorClick.
                    errorRetryBtn.setOnClickListener(v -> {
                        if (mStateViewClickListener != null) {
                            mStateViewClickListener.onErrorClick(v);
                        } else {
                            activity.onErrorClick(v);
                        }
                    });
                    break;
                case 2:
                    activity.resetProgressLottieView();
                    activity.onEmptyViewShown(rootView);
                    View emptyRetryBtn = rootView.findViewById(R.id.tv_empty);
                    // Same precedence as the error button: the external listener first, otherwise
                    // onEmptyClick.
                    emptyRetryBtn.setOnClickListener(v -> {
                        if (mStateViewClickListener != null) {
                            mStateViewClickListener.onEmptyClick(v);
                        } else {
                            activity.onEmptyClick(v);
                        }
                    });
                    break;
                case 3:
                    // Loading restarts the animation from frame 0 and loops it indefinitely. Any
                    // other state stops it through resetProgressLottieView.
                    if (mProgressLottieView != null) {
                        mProgressLottieView.setFrame(0);
                        mProgressLottieView.setRepeatCount(ValueAnimator.INFINITE);
                        mProgressLottieView.setRepeatMode(ValueAnimator.RESTART);
                        mProgressLottieView.playAnimation();
                    }
                    activity.onLoadingViewShown(rootView);
                    break;
                // State 0 and any unknown value only stop the loading animation.
                case 0:
                default:
                    activity.resetProgressLottieView();
                    break;
            }
        });
    }

    /**
     * Cancels the animation and rewinds it to frame 0, so the next loading state starts from the
     * beginning.
     */
    private void resetProgressLottieView() {
        if (mProgressLottieView != null) {
            mProgressLottieView.cancelAnimation();
            mProgressLottieView.setFrame(0);
        }
    }

    protected void onEmptyViewShown(View emptyView) {

    }

    protected void onErrorViewShown(View errorView) {

    }

    protected void onLoadingViewShown(View loadingView) {

    }

    public void onEmptyClick(View view) {

    }

    public void onErrorClick(View view) {

    }


    /**
     * A private copy of the most recent touch event, kept so it can be read after dispatch.
     */
    private MotionEvent mLastTouchEvent;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each event is copied with MotionEvent.obtain, and the previous copy is recycled first,
        // so only one copy is held at a time.
        if (mLastTouchEvent != null) {
            mLastTouchEvent.recycle();
        }
        mLastTouchEvent = MotionEvent.obtain(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * The returned event is recycled on the next touch, so a caller that needs it longer must make
     * its own copy.
     */
    public MotionEvent getLastTouchEvent() {
        return mLastTouchEvent;
    }

    private Action mDelayAction;
    public void setDelayAction(Action action) {
        mDelayAction = action;
    }

    /**
     * Returning null or "" makes onCreate use StatUtil's default page name.
     */
    protected String customPageName() {
        return null;
    }

    protected void setDarkBackground() {
        View contextView = findViewById(android.R.id.content);
        if (contextView != null) {
            contextView.setBackgroundColor(ContextCompat.getColor(this, R.color.windowBackground));
        }
    }

    protected void setLightBackground() {
        View contextView = findViewById(android.R.id.content);
        if (contextView != null) {
            contextView.setBackgroundColor(Color.WHITE);
        }
    }

    @Deprecated
    protected void keepScreenOn(boolean val) {
        // Returns early when there is no window.
        Window window = getWindow();
        if (window == null) {
            return;
        }

        if (val) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * When true, onCreate requests portrait orientation. Override to return false to leave
     * orientation unlocked.
     */
    protected boolean isOrientationPortrait() {
        return true;
    }

    /**
     * Read when the error or empty button is clicked, so setting it after the state views appear
     * still takes effect.
     */
    private IStateViewClickListener mStateViewClickListener;
    public void setStateViewClickListener(IStateViewClickListener listener) {
        this.mStateViewClickListener = listener;
    }
}
