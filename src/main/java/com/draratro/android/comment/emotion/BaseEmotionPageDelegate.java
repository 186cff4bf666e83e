/*
 * Hosts one page of the emotion panel. The constructor builds the subclass view model, registers
 * error and empty layouts on a FragmentViewDelegate, then calls the subclass initContent. When the
 * delegate shows a state view, bindStateView fills it and wires its button; the error button leads
 * to refresh, which shows loading and reloads list view models. Taps on items reach the listener
 * set through setEmotionClickListener.
 */
package com.draratro.android.comment.emotion;

import android.content.Context;
import android.view.View;

import com.weltezo.android.util.StateViewFinder;
import com.melbelio.easylib.base.view.delegate.FragmentViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;

public abstract class BaseEmotionPageDelegate<T extends BaseViewModel> {

    private View rootView;

    private T viewModel;
    /**
     * Null until setEmotionClickListener is called; subclasses check for null and drop the tap in
     * that case.
     */
    protected OnEmotionClickListener emotionClickListener;
    private FragmentViewDelegate viewDelegate;

    public BaseEmotionPageDelegate(View view) {
        rootView = view;
        // Created first so initContent below can use getViewModel. This runs inside the base
        // constructor, before a subclass constructor assigns its own fields.
        viewModel = createViewModel();

        viewDelegate = new FragmentViewDelegate(null, rootView);
        // 状态 1: 错误, 状态 2: 空
        getViewDelegate().setStateLayout(R.layout.layout_common_error, 1);
        getViewDelegate().setStateLayout(R.layout.layout_common_empty, 2);
        getViewDelegate().setStateListener((stateView, state) -> {
            bindStateView(view, stateView, state);
        });
        // Runs last, after the state layouts exist, so subclasses can call showContent or bind
        // components to the delegate here.
        initContent();
    }

    private void bindStateView(View rootView, View stateView, int state) {
        switch (state) {
            case 1:
                hideErrorContent(stateView);
                // The button is looked up on the page root passed to the constructor, not on
                // stateView, and its listener is set again each time the error state is shown.
                rootView.findViewById(R.id.btn_error).setOnClickListener(view -> {
                    handleErrorClick(view);
                });
                break;
            case 2:
                showEmptyState(stateView);
                rootView.findViewById(R.id.tv_empty).setOnClickListener(view -> {
                    handleEmptyClick(view);
                });
                break;
            // No layout for state 3 is registered here; showing it only triggers the
            // onCustomStateShown hook.
            case 3:
                onCustomStateShown(stateView);
                break;
        }
    }

    private void handleErrorClick(View view) {
        refresh(view);
    }

    private void handleEmptyClick(View view) {
        onEmptyClick(view);
    }

    protected abstract void initContent();

    protected abstract T createViewModel();

    protected View getRootView() {
        return rootView;
    }

    protected T getViewModel() {
        return viewModel;
    }

    protected Context getContext() {
        return rootView.getContext();
    }

    protected ViewDelegate getViewDelegate() {
        return viewDelegate;
    }

    public void setEmotionClickListener(OnEmotionClickListener listener) {
        this.emotionClickListener = listener;
    }

    /**
     * 空界面中的 tv_empty 被点击时回调此方法
     */
    public void onEmptyClick(View view) {

    }

    /**
     * 显示状态 3 的界面时回调此方法
     */
    public void onCustomStateShown(View view) {

    }

    /**
     * 显示空界面时绑定相关文字和按钮
     */
    protected void showEmptyState(View view) {
        StateViewFinder.findEmptyInfoView(view).setText("暂无资源");
        StateViewFinder.findEmptyTextView(view).setVisibility(View.GONE);
    }

    protected void hideErrorContent(View view) {
        StateViewFinder.findErrorTextView(view).setVisibility(View.GONE);
    }

    public void refresh(View view) {
        getViewDelegate().showLoading();
        // Other view model types get the loading state but no reload.
        if (getViewModel() instanceof ListPageViewModel) {
            ((ListPageViewModel) getViewModel()).refresh();
        }
    }
}
