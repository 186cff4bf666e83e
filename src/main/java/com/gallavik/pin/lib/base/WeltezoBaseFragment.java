/*
 * Base fragment that gives subclasses page-view statistics, exposure tracking, overridable common
 * state layouts, a one-shot resume action and back-press handling. onCreate builds the statistics
 * handler and onViewCreated registers the state layouts, filling in the page name if it is still
 * empty. onPageShow and onPageHide start and stop exposure for the registered containers and
 * report page shows. State-view clicks go to an external IStateViewClickListener when one is set,
 * otherwise to the fragment's own click hooks.
 */
package com.gallavik.pin.lib.base;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.util.StateViewFinder;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageShowStatHandler;
import com.draratro.android.stat.utextend.UtExposureHelper;
import com.draratro.android.stat.utextend.UtExposureManager;
import com.melbelio.easylib.base.view.BaseFragment;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.functions.Action;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.component.IStateViewClickListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WeltezoBaseFragment<T extends BaseViewModel> extends BaseFragment<T> implements WeltezoBaseFragmentBackHandler {
    /**
     * Built in onCreate. onViewCreated assumes it exists and calls it without a null check.
     */
    private PageShowStatHandler mPageShowStatHandler;

    /**
     * Holds only containers that UtExposureManager accepted. Exposure on them starts in onPageShow
     * and stops in onPageHide.
     */
    private Set<ViewGroup> mExposureViewContainer = new HashSet<>();

    /**
     * Found inside the fragment's own view. It is null when no view has that id, so every use
     * checks for null first.
     */
    private LottieAnimationView mProgressLottieView;

    public String pageName() {
        return mPageShowStatHandler != null ? mPageShowStatHandler.getPageName() : "";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pageName = customPageName();
        // Starts with customPageName(). onViewCreated tries again if the name is still empty.
        mPageShowStatHandler = new PageShowStatHandler(this, pageName);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * One-shot action that runs on the first onResume after it is set and is then cleared.
     */
    private Action mDelayAction;
    public void setDelayAction(Action action) {
        mDelayAction = action;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after super.onViewCreated so the view delegate and the parent view are ready.
        initCommonStateView(view);

        // Example: if customPageName() returned null in onCreate but returns a value once the view
        // exists, the handler picks up that value here.
        if (TextUtils.isEmpty(mPageShowStatHandler.getPageName())) {
            mPageShowStatHandler.setPageName(customPageName());
        }
    }

    /**
     * Registers the overridable layouts under states 1, 2 and 3, then installs a listener that
     * reacts to every state change. It returns early without a view delegate.
     */
    private void initCommonStateView(View parentView) {
        if (getViewDelegate() == null) return ;

        getViewDelegate().registerStateLayout(getErrorLayoutId(), 1);
        getViewDelegate().registerStateLayout(getEmptyLayoutId(), 2);
        getViewDelegate().registerStateLayout(getLoadingLayoutId(), 3);

        final WeltezoBaseFragment baseFragment = this;

        mProgressLottieView = parentView.findViewById(R.id.progress_lottie);
        getViewDelegate().setStateListener((rootView, state) -> {
            switch (state) {
                case 1:
                    baseFragment.resetProgressLottieView();
                    baseFragment.onErrorViewShown(rootView);
                    // The error button and the error image are each wired only when present.
                    // Either click goes to the external listener if one is set, otherwise to
                    // onErrorClick.
                    if (StateViewFinder.findErrorButton(rootView) != null) {
                        StateViewFinder.findErrorButton(rootView).setOnClickListener(v -> {
                            if (mStateViewClickListener != null) {
                                mStateViewClickListener.onErrorClick(v);
                            } else {
                                baseFragment.onErrorClick(v);
                            }

                        });
                    }
                    if (StateViewFinder.findErrorImageView(rootView) != null) {
                        StateViewFinder.findErrorImageView(rootView).setOnClickListener(v -> {
                            if (mStateViewClickListener != null) {
                                mStateViewClickListener.onErrorClick(v);
                            } else {
                                baseFragment.onErrorClick(v);
                            }
                        });
                    }
                    break;
                case 2:
                    baseFragment.resetProgressLottieView();

                    baseFragment.onEmptyViewShown(rootView);
                    // The empty text uses the same precedence: the external listener first,
                    // otherwise onEmptyClick.
                    TextView emptyText = StateViewFinder.findEmptyTextView(rootView);
                    if (emptyText != null) {
                        emptyText.setOnClickListener(v -> {
                            if (mStateViewClickListener != null) {
                                mStateViewClickListener.onEmptyClick(v);
                            } else {
                                baseFragment.onEmptyClick(v);
                            }
                        });
                    }
                    break;
                case 3:
                    // Loading restarts the animation from frame 0 and loops it until another state
                    // resets it.
                    if (mProgressLottieView != null) {
                        mProgressLottieView.setFrame(0);
                        mProgressLottieView.setRepeatCount(ValueAnimator.INFINITE);
                        mProgressLottieView.setRepeatMode(ValueAnimator.RESTART);
                        mProgressLottieView.playAnimation();
                    }

                    baseFragment.onLoadingViewShown(rootView);
                    break;
                // State 0 stops the animation and calls the content hook. Unknown states only stop
                // the animation.
                case 0:
                    baseFragment.resetProgressLottieView();
                    baseFragment.onContentViewShown(rootView);
                    break;
                default:
                    baseFragment.resetProgressLottieView();
                    break;
            }
        });
    }

    /**
     * Cancels the animation and rewinds it to the first frame.
     */
    private void resetProgressLottieView() {
        if (mProgressLottieView != null) {
            mProgressLottieView.cancelAnimation();
            mProgressLottieView.setFrame(0);
        }
    }

    /**
     * Empty hook for subclasses. Nothing in this class calls it.
     */
    public void onHandleNewIntent(Intent intent) {
        // for override
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action runs once and is then cleared. Setting a new one before resume replaces the
        // old one.
        if (mDelayAction != null) {
            mDelayAction.run();
            mDelayAction = null;
        }
    }

    @CallSuper
    @Override
    public boolean onBackPressed() {
        return false;
    }

    protected void addExposureViewContainer(ViewGroup container) {
        if (container == null) {
            return;
        }
        // The context is cast to Activity, so the host must be an Activity. The container is
        // tracked only if the manager added it.
        if (UtExposureManager.getInstance().addContainer((Activity) getContext(), container)) {
            if (mExposureViewContainer != null) {
                mExposureViewContainer.add(container);
            }
        }
    }

    protected void removeExposureViewContainer(ViewGroup container) {
        if (container == null) {
            return;
        }
        // Dropped from the local set only when the manager reports that it removed it.
        if (UtExposureManager.getInstance().removeContainer((Activity) getContext(), container)) {
            if (mExposureViewContainer != null) {
                mExposureViewContainer.remove(container);
            }
        }
    }
    @CallSuper
    @Override
    public void onPageShow() {
        super.onPageShow();
        AppLogger.log("Page %s shown", this);
        // Start all exposure container
        for (ViewGroup container :mExposureViewContainer) {
            UtExposureHelper.startExposure(container);
        }

        if (mPageShowStatHandler != null) {
            // Sends the page-show event with the current public params.
            mPageShowStatHandler.show(statPageShowPublicParams());
        }
    }

    /**
     * Hook returning a new empty map on each call. Both onPageShow and updatePageProperties read
     * it.
     */
    protected Map<String, String> statPageShowPublicParams() {
        return new HashMap<>();
    }

    protected void updatePageProperties() {
        if (mPageShowStatHandler != null) {
            mPageShowStatHandler.updatePublicParams(statPageShowPublicParams());
        }
    }

    @CallSuper
    @Override
    public void onPageHide() {
        super.onPageHide();
        AppLogger.log("Page %s hide", this);
        // Stop all exposure container
        for (ViewGroup container : mExposureViewContainer) {
            UtExposureHelper.stopExposure(container);
        }
    }

    protected String customPageName() {
        return null;
    }

    /**
     * Override these three methods to use other layouts for the error, empty and loading states.
     * They are read once in initCommonStateView.
     */
    protected int getErrorLayoutId() {
        return R.layout.layout_common_error;
    }

    protected int getEmptyLayoutId() {
        return R.layout.layout_common_empty;
    }

    protected int getLoadingLayoutId() {
        return R.layout.layout_common_loading;
    }

    protected void onContentViewShown(View contentView) {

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
     * Read at click time, so it can be set after the state views have appeared.
     */
    private IStateViewClickListener mStateViewClickListener;
    public void setStateViewClickListener(IStateViewClickListener listener) {
        this.mStateViewClickListener = listener;
    }
}
