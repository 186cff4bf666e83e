/*
 * Base fragment for a detail page that can sit inside a sliding list or stand alone (single mode).
 * onViewCreated sets up a list with load-more only, a header (back, a more button with a report
 * popup, tap to scroll to top) and a footer (comment and share). Subclasses fill in the abstract
 * hooks for data, reporting and footer actions. A container drives onPageSelected and
 * onPageUnselected, and the fragment reloads its arguments when the selected item is a different
 * one.
 */
package com.draratro.android.slidelist;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.dialog.DialogHelper;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

public abstract class BaseDetailFragment<T extends BaseDetailViewModel> extends WeltezoBaseFragment<T> {
    public static final String EXTRA_POSITION_IN_LIST = "extra_position_in_list";
    /**
     * When true (default false), the user-visible hint is left alone and the pull listener is not
     * attached. An error or an empty result also turns load-more off.
     */
    public static final String EXTRA_SINGLE_MODE = "extra_single_mode";
    public static final String EXTRA_SHOW_CUSTOM_HEADER = "extra_show_custom_header";
    public static final String EXTRA_SHOW_CUSTOM_FOOTER = "extra_show_custom_footer";

    protected RecyclerView mRecyclerView;
    protected View mHeaderView;
    protected View mFooterView;
    protected NestedSmartRefreshLayout mSmartRefreshLayout;
    /**
     * Read only in onViewCreated, so it must be set before the view is created to take effect.
     */
    protected NestedSmartRefreshLayout.RefreshPullListener mRefreshReleasedListener;
    /**
     * DetailListActivity fills this from the launching intent before adding the fragment.
     */
    protected Uri mUriData;

    public void setUriData(Uri data) {
        mUriData = data;
    }

    public void setRefreshReleasedListener(NestedSmartRefreshLayout.RefreshPullListener refreshPullListener) {
        mRefreshReleasedListener = refreshPullListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean singleMode = getArgumentsSafe().getBoolean(EXTRA_SINGLE_MODE, false);
        if (!singleMode) {
            // In list mode, each page starts with its user-visible hint cleared.
            setUserVisibleHint(false);
        }

        mSmartRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRecyclerView = view.findViewById(R.id.rv_list);
        if (mSmartRefreshLayout != null) {
            if (!singleMode && mRefreshReleasedListener != null) {
                mSmartRefreshLayout.setRefreshPullListener(mRefreshReleasedListener);
            }
            // Refresh is off and load-more does not fire on a list shorter than the screen, so
            // loading starts only by scrolling past real content.
            mSmartRefreshLayout.setEnableRefresh(false);
            mSmartRefreshLayout.setEnableLoadMoreWhenContentNotFull(false);
            BaseDetailFragment<T> fragment = this;
            SmartRefreshComponent smartRefreshComponent =
                    new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm());
            // Loading states are handled here instead of by the component's plain binding.
            // STATE_ERROR and unlisted states return false, and the other listed states return
            // true.
            smartRefreshComponent.bindLoadingStateWithHandler(((state, refreshLayout, viewDelegate) -> {
                switch (state) {
                    case STATE_ERROR:
                        if (singleMode) {
                            refreshLayout.setEnableLoadMore(false);
                        }
                        return false;
                    case STATE_INIT_REFRESHING:
                        // Load-more is turned back on for each initial load, so a single-mode page
                        // that turned it off after an error or an empty result can page again.
                        refreshLayout.setEnableLoadMore(true);
                        fragment.getViewDelegate().showLoading();
                        return true;
                    case STATE_DOWN_REFRESHING:
                        return true;
                    case STATE_NO_DATA:
                        // Closes whichever animation is running, the refresh header or the load
                        // footer, with no delay, then shows the no-more-data footer.
                        if (refreshLayout.getState() == RefreshState.Refreshing) {
                            refreshLayout.finishRefresh(0);
                        } else if (refreshLayout.getState() == RefreshState.Loading) {
                            refreshLayout.finishLoadMore(0);
                        }
                        if (singleMode) {
                            refreshLayout.setEnableLoadMore(false);
                        }
                        refreshLayout.setNoMoreData(true);
                        return true;
                    case STATE_NO_MORE_DATA:
                        refreshLayout.finishLoadMore(0);
                        refreshLayout.setNoMoreData(true);
                        return true;
                    default:
                        return false;
                }
            }));
            mSmartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
                @Override
                public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                    // Pull-to-refresh loads nothing here; it only closes the header at once.
                    mSmartRefreshLayout.finishRefresh(0);
                }

                @Override
                public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                    vm().loadMore();
                }
            });
        }
        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        View headerView = view.findViewById(R.id.layout_header);
        // The header is shown unless the flag is false. A missing header view is fine, because
        // setHeaderView ignores null.
        if (getArgumentsSafe().getBoolean(EXTRA_SHOW_CUSTOM_HEADER, true)) {
            setHeaderView(headerView);
        } else if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        View actionView = view.findViewById(R.id.layout_footer);
        if (getArgumentsSafe().getBoolean(EXTRA_SHOW_CUSTOM_FOOTER, true)) {
            // With the footer flag true (the default), layout_footer and its tv_prepare_answer
            // must both exist, since neither is null-checked. The button gets a 16dp rounded
            // background.
            actionView.findViewById(R.id.tv_prepare_answer)
                    .setBackground(DrawableUtils.createSolidDrawable(getResources().getColor(R.color.default_background1),
                            DensityUtil.dp2px(16)));
            setFooterView(actionView);
        } else if (actionView != null) {
            actionView.setVisibility(View.GONE);
        }
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        if (mHeaderView != null) {
            // Assumes the fragment's context is an Activity, which it closes.
            mHeaderView.findViewById(R.id.iv_back)
                    .setOnClickListener(v -> ((Activity) getContext()).finish());
            initMoreButton();
            if (mRecyclerView != null) {
                // Needs mRecyclerView already found, which is why onViewCreated looks it up before
                // calling setHeaderView.
                ViewUtils.bindScrollToTopOnClick(mHeaderView, mRecyclerView);
            }
        }
    }

    protected abstract boolean canShowMoreButton();

    protected abstract void onReportReasonClick(String reason);

    /**
     * canShowMoreButton is checked each time this runs. Hiding the button uses INVISIBLE, so the
     * header layout keeps its space.
     */
    protected void initMoreButton() {
        if (mHeaderView != null) {
            View moreButton = mHeaderView.findViewById(R.id.iv_more);
            if (canShowMoreButton()) {
                moreButton.setVisibility(View.VISIBLE);
                BaseDetailFragment<T> fragment = this;
                moreButton.setOnClickListener(v -> {
                    SimplePopupWindow popupWindow =
                            new SimplePopupWindow(fragment.getContext(),
                                    new PopupItem[]{
                                            new PopupItem<>(fragment.getString(R.string.report), null)
                                    });
                    popupWindow.setItemClickListener((pos, item) -> {
                        // The popup holds only the report item at index 0. The reason picked in
                        // the dialog goes to onReportReasonClick.
                        if (pos == 0) {
                            DialogHelper.show(fragment.getContext(),
                                    (position, reason) -> onReportReasonClick(reason));
                        }
                    });
                    popupWindow.show(v);
                });
            } else {
                moreButton.setVisibility(View.INVISIBLE);
                moreButton.setOnClickListener(null);
            }
        }
    }

    public View getFooterView() {
        return mFooterView;
    }

    public void setFooterView(View actionView) {
        mFooterView = actionView;
        if (mFooterView != null) {
            BaseDetailFragment<T> fragment = this;
            // Both footer buttons use throttled listeners, so rapid taps do not start the comment
            // or share action twice.
            ViewUtils.setThrottledClickListener(mFooterView.findViewById(R.id.tv_prepare_answer),
                    (v) -> fragment.onPrepareCommentClick());
            ViewUtils.setThrottledClickListener(mFooterView.findViewById(R.id.tv_share),
                    v -> fragment.onFooterShareClick());
        }
    }

    protected abstract void onPrepareCommentClick();

    protected abstract void onFooterShareClick();

    public void onPageUnselected() {
        vm().onPageUnselected();
    }

    public abstract void setArgumentFromItemData(ContentItem currentItem, int position, boolean isFromLastItem);

    /**
     * For a different item, the subclass reloads with position -1 and scrollToEnd passed on as
     * isFromLastItem. For the same item with nothing left to load, the footer goes back to
     * no-more-data. In both cases the list returns to the top and the view model is told about the
     * selection.
     */
    public void onPageSelected(ContentItem itemData, boolean scrollToEnd) {
        if (!isSameData(itemData)) {
            setArgumentFromItemData(itemData, -1, scrollToEnd);
        } else if (vm() != null && mSmartRefreshLayout != null && !vm().hasMore()) {
            mSmartRefreshLayout.setNoMoreData(true);
        }
        if (vm() != null) {
            if (mRecyclerView != null) {
                mRecyclerView.scrollToPosition(0);
            }
            vm().onPageSelected(itemData);
        }
    }

    /**
     * Lets a container check whether the inner list can still scroll in a direction; with no list
     * this is always false.
     */
    public boolean canScrollVertically(int direction) {
        return mRecyclerView != null && mRecyclerView.canScrollVertically(direction);
    }

    public abstract boolean isSameData(ContentItem itemData);
}
