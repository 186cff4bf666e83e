/*
 * Base dialog fragment that adds page-view statistics, exposure tracking, common state views,
 * dismiss and cancel callbacks, and a showing check. onCreate builds the statistics handler and
 * onViewCreated registers the error, empty and loading layouts. Page show and hide events start
 * and stop exposure and report the page to the statistics handler and the analytics tracker.
 * showFragment and isShowing work as a pair: both use the class's simple name as the fragment tag,
 * and showFragment keeps the manager that isShowing later queries.
 */
package com.gallavik.pin.lib.base;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.util.StateViewFinder;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageShowStatHandler;
import com.draratro.android.stat.utextend.UtExposureHelper;
import com.draratro.android.stat.utextend.UtExposureManager;
import com.melbelio.easylib.base.view.BaseDialogFragment;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.functions.Action;
import com.ut.mini.UTAnalytics;
import com.gallavik.pin.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Weltezo base dialog fragment
 */

public class WeltezoBaseDialogFragment<T extends BaseViewModel> extends BaseDialogFragment<T> {
    /**
     * Built in onCreate. pageName() and updatePageProperties() check it for null in case they run
     * before that.
     */
    private PageShowStatHandler mPageShowStatHandler;

    /**
     * Holds only containers that UtExposureManager accepted. Exposure on them starts in onPageShow
     * and stops in onPageHide.
     */
    private Set<ViewGroup> mExposureViewContainer = new HashSet<>();
    private LottieAnimationView mProgressLottieView;

    /**
     * Shows any dialog fragment, tagged with its class's simple name, the same tag that
     * isShowing() looks up.
     */
    public static void show(FragmentManager fragmentManager, DialogFragment dialogFragment) {
        dialogFragment.show(fragmentManager, dialogFragment.getClass().getSimpleName());
    }

    /**
     * Remembered by showFragment so that isShowing() can query it. It stays null if the dialog was
     * shown some other way.
     */
    private FragmentManager mFragmentManager;
    /**
     * Any Throwable from show is swallowed, so a failed show simply leaves isShowing() returning
     * false.
     */
    public void showFragment(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        try {
            show(fragmentManager, this.getClass().getSimpleName());
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name comes only from customPageName(), which returns null by default. No other
        // default name is used here.
        String pageName = customPageName();
        mPageShowStatHandler = new PageShowStatHandler(this, pageName);
    }

    /**
     * One-shot action that runs on the first onStart after it is set and is then cleared.
     */
    private Action mDelayAction;
    public void setDelayAction(Action action) {
        mDelayAction = action;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The state views are wired only after the view exists, because the loading animation is
        // looked up inside it.
        initCommonStateView(view);
    }

    /**
     * Registers layouts for states 1 (error), 2 (empty) and 3 (loading), then installs a listener
     * that reacts to every state change. It returns early without a view delegate.
     */
    private void initCommonStateView(View parentView) {
        if (getViewDelegate() == null) return ;

        getViewDelegate().registerStateLayout(R.layout.layout_common_error, 1);
        getViewDelegate().registerStateLayout(R.layout.layout_common_empty, 2);
        getViewDelegate().registerStateLayout(R.layout.layout_common_loading, 3);

        final WeltezoBaseDialogFragment dialogFragment = this;
        mProgressLottieView = parentView.findViewById(R.id.progress_lottie);

        getViewDelegate().setStateListener((rootView, state) -> {
            switch (state) {
                case 0:
                    // State 0 stops the loading animation and calls the content hook.
                    dialogFragment.resetProgressLottieView();
                    dialogFragment.onContentViewShown(rootView);
                    break;
                case 1:
                    dialogFragment.resetProgressLottieView();
                    dialogFragment.onErrorViewShown(rootView);
                    // Both the error button and the error image lead to onErrorClick. Unlike the
                    // fragment and activity bases, no external click listener is consulted here.
                    StateViewFinder.findErrorButton(rootView).setOnClickListener(v -> dialogFragment.onErrorClick(v));
                    StateViewFinder.findErrorImageView(rootView).setOnClickListener(v -> dialogFragment.onErrorClick(v));
                    break;
                case 2:
                    dialogFragment.resetProgressLottieView();
                    dialogFragment.onEmptyViewShown(rootView);
                    // The empty text is made clickable only when StateViewFinder finds it.
                    TextView emptyText = StateViewFinder.findEmptyTextView(rootView);
                    if (emptyText != null) {
                        emptyText.setOnClickListener(v -> dialogFragment.onEmptyClick(v));
                    }
                    break;
                case 3:
                    // Loading restarts the animation from frame 0 and loops it until another state
                    // calls resetProgressLottieView.
                    if (mProgressLottieView != null) {
                        mProgressLottieView.setFrame(0);
                        mProgressLottieView.setRepeatCount(ValueAnimator.INFINITE);
                        mProgressLottieView.setRepeatMode(ValueAnimator.RESTART);
                        mProgressLottieView.playAnimation();
                    }

                    dialogFragment.onLoadingViewShown(rootView);
                    break;
                default:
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

    @Override
    public void onStart() {
        super.onStart();
        // Runs here rather than in a resume callback, so the action fires once the dialog has
        // started.
        if (mDelayAction != null) {
            mDelayAction.run();
            mDelayAction = null;
        }
    }

    /**
     * Callbacks that report the DialogFragment itself rather than the DialogInterface.
     */
    public interface OnDismissListener {
        void onDismiss(DialogFragment dialog);
    }

    public interface OnCancelListener {
        void onCancel(DialogFragment dialog);
    }

    private OnDismissListener mOnDismissListener;
    private OnCancelListener mOnCancelListener;

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Logs the dismissal, then notifies the listener if one is set.
        AppLogger.log("%s onDismiss", this);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(this);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(this);
        }
    }

    /**
     * Changes the flag on the host activity's window, so it affects the whole screen. It does
     * nothing once detached.
     */
    protected void keepScreenOn(boolean val) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (val) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public String pageName() {
        return mPageShowStatHandler != null ? mPageShowStatHandler.getPageName() : "";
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

    /**
     * 曝光
     */
    protected void addExposureViewContainer(ViewGroup container) {
        if (container == null) {
            return;
        }

        // The context is cast to Activity, so the fragment must be hosted by an Activity. The
        // container is tracked only if the manager added it.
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
        // Restarts exposure for every tracked container each time the page becomes visible.
        for (ViewGroup container: mExposureViewContainer) {
            UtExposureHelper.startExposure(container);
        }

        if (mPageShowStatHandler != null) {
            // Sends the page-show event with the current public params.
            mPageShowStatHandler.show(statPageShowPublicParams());
        }
    }

    @CallSuper
    @Override
    public void onPageHide() {
        super.onPageHide();
        // Stops exposure, then tells the default analytics tracker that the host activity's page
        // disappeared.
        for (ViewGroup container: mExposureViewContainer) {
            UtExposureHelper.stopExposure(container);
        }
        UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(getActivity());
    }

    public boolean isShowing() {
        if (mFragmentManager == null) {
            return false;
        }
        // Runs pending transactions first, so that a show committed just before this call is
        // already visible to findFragmentByTag.
        mFragmentManager.executePendingTransactions();
        return mFragmentManager.findFragmentByTag(WeltezoBaseDialogFragment.this.getClass().getSimpleName()) != null;
    }

    protected void onContentViewShown(View contentView) {

    }

    protected void onEmptyViewShown(View emptyView) {

    }

    protected void onErrorViewShown(View errorView) {

    }

    protected void onLoadingViewShown(View loadingView) {

    }

    /**
     * Override to give the statistics handler a page name. Otherwise it gets null.
     */
    protected String customPageName() {
        return null;
    }

    public void onEmptyClick(View view) {

    }

    public void onErrorClick(View view) {

    }
}
