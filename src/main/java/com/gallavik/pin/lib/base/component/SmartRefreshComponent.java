/*
 * Connects a SmartRefreshLayout to a ListPageViewModel in both directions. The constructor turns
 * pull-down and pull-up gestures into refresh() and loadMore() calls. bindLoadingState observes
 * the model's "dataLoadingState" value to end the layout's animations and switch the ViewDelegate
 * between loading, content, empty and error views. Binding the state is a separate call, so
 * without it requests are sent but header and footer animations are never finished, and an
 * optional LoadingStateChangeHandler can take over any state.
 */
package com.gallavik.pin.lib.base.component;

import androidx.annotation.NonNull;

import com.weltezo.android.util.ToastUtils;
import com.draratro.android.log.AppLogger;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.gallavik.pin.lib.base.ListPageViewModel;

public class SmartRefreshComponent {
  private RefreshLayout refreshLayout;
  private ListPageViewModel viewModel;
  private ViewDelegate viewDelegate;

  public SmartRefreshComponent(RefreshLayout refreshLayout, ViewDelegate viewDelegate,
      ListPageViewModel viewModel) {
    this.refreshLayout = refreshLayout;
    this.viewModel = viewModel;
    this.viewDelegate = viewDelegate;

    // Registered at construction, so gestures reach the view model as soon as the component
    // exists.
    bindRefreshListener();
  }

  private void bindRefreshListener() {
    refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
      @Override
      public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        viewModel.loadMore();
      }

      @Override
      public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        viewModel.refresh();
      }
    });
  }

  public interface LoadingStateChangeHandler {
    /**
     * 处理加载状态改变
     *
     * @param state 状态
     * @return 返回true表示handler已经处理了状态改变，后续不需要再处理状态改变了
     */
    boolean handleStateChange(ListPageViewModel.State state, RefreshLayout refreshLayout,
        ViewDelegate viewDelegate);
  }

  public void bindLoadingState() {
    bindLoadingStateWithHandler(null);
  }

  public void bindLoadingStateWithHandler(final LoadingStateChangeHandler stateChangeHandler) {
    viewModel.bind("dataLoadingState",
        new ValueObserver<ListPageViewModel.State>() {
          @Override
          protected void onChanged(ListPageViewModel.State newState) {
            AppLogger.debug("loading state: " + newState);
            // A handler returning true skips the default switch for that state; returning false
            // lets both run, the handler first.
            if (stateChangeHandler != null && stateChangeHandler.handleStateChange(newState,
                refreshLayout, viewDelegate)) {
              return;
            }
            // newState must be non-null, since switching on a null enum throws
            // NullPointerException.
            switch (newState) {
              case STATE_INIT_REFRESHING:
                //首次加载
                viewDelegate.showLoading();
                break;
              // The header animation is played only when no pull is already running, so a refresh
              // started by the view model still shows the header without restarting one in
              // progress.
              case STATE_DOWN_REFRESHING:
                //下拉刷新
                if (!isRefreshing()) {
                  //非自动刷新的状态，则执行自动刷新
                  refreshLayout.autoRefreshAnimationOnly();
                }
                viewDelegate.showContent();
                break;
              case STATE_SUCCESS:
                //加载成功
                viewDelegate.showContent();
                //下拉刷新完成
                if (isRefreshing()) {
                  refreshLayout.finishRefresh();
                }
                //上拉加载完成
                if (isLoadingMore()) {
                  // The 0 argument ends the footer with no delay; the two calls below undo what
                  // STATE_NO_MORE_DATA and STATE_NO_DATA set, so a later successful load reopens
                  // paging.
                  refreshLayout.finishLoadMore(0);
                }
                //重置为还有更多数据
                refreshLayout.setNoMoreData(false);
                //数据加载完成，又可以继续上拉加载了
                refreshLayout.setEnableLoadMore(true);
                break;
              case STATE_ERROR:
                //加载失败
                if (isRefreshing()) {
                  refreshLayout.finishRefresh();
                }
                if (isLoadingMore()) {
                  refreshLayout.finishLoadMore();
                }
                viewDelegate.showEmpty();
                break;
              case STATE_NO_MORE_DATA:
                //没有更多数据了
                viewDelegate.showContent();
                // The no-more-data flag is set explicitly only after a refresh; after a load-more,
                // finishLoadMoreWithNoMoreData below marks the footer by itself.
                if (isRefreshing()) {
                  //下拉刷新完成
                  refreshLayout.finishRefresh();
                  refreshLayout.setNoMoreData(true);
                }
                refreshLayout.finishLoadMoreWithNoMoreData();
                break;
              case STATE_NO_DATA:
                //没有数据
                if (isRefreshing()) {
                  //下拉刷新完成
                  refreshLayout.finishRefresh();
                }
                // Load-more stays disabled after this state until a STATE_SUCCESS enables it
                // again.
                if (isLoadingMore()) {
                  //上拉加载完成
                  refreshLayout.finishLoadMore();
                }
                //列表暂无数据时禁用加载更多
                refreshLayout.setEnableLoadMore(false);
                viewDelegate.showError();
                break;
              // Refresh and load-more failures only stop the matching animation and show a toast;
              // the current list view is left as it is.
              case STATE_REFRESH_ERROR:
                if (isRefreshing()) {
                  //下拉刷新失败
                  refreshLayout.finishRefresh();
                }
                ToastUtils.showShort("刷新失败");
                break;
              case STATE_LOAD_MORE_ERROR:
                if (isLoadingMore()) {
                  //上拉加载失败
                  refreshLayout.finishLoadMore();
                }
                ToastUtils.showShort("加载失败");
                break;
              default:
                break;
            }
          }
        });
  }

  /**
   * Both checks read the layout's own state, not the view model's, so they reflect the gesture
   * animation currently running.
   */
  public boolean isRefreshing() {
    return refreshLayout.getState() == RefreshState.Refreshing;
  }

  private boolean isLoadingMore() {
    return refreshLayout.getState() == RefreshState.Loading;
  }
}
