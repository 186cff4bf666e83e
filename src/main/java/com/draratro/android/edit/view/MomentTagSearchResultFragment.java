/*
 * Shows hashtag search results in a list that loads more pages as the user scrolls near its end.
 * It also shows a "create tag" entry that offers the typed text as a new tag, and a no-match
 * panel. The parent passes each query to search. The view model decides whether the query changed,
 * and only then is the list refreshed. Result taps and successful tag creation arrive as view
 * model events and go to the listeners the parent set. Views are built and bound in onPageInit,
 * and selectTag, unselectTag and search check vm() for null before using it.
 */
package com.draratro.android.edit.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ParcelableBundleUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.edit.binding.CategorySearchResultBinding;
import com.draratro.android.edit.listener.OnTagCreateListener;
import com.draratro.android.edit.listener.OnTagItemClickListener;
import com.draratro.android.edit.viewmodel.MomentTagSearchResultViewModel;
import com.draratro.android.log.AppLogger;
import com.draratro.android.search.ISearchView;
import com.draratro.android.stat.StatUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import java.util.List;

/**
 * 标签搜索结果界面
 */
public class MomentTagSearchResultFragment extends
        WeltezoBaseFragment<MomentTagSearchResultViewModel> implements ISearchView {

    private RecyclerView mRecyclerView;

    /**
     * Load more starts when the last visible item is within this many items of the end, and past
     * this position.
     */
    private static final int LAST_COUNT_TO_LOAD_MORE = 3;

    private SmartRefreshLayout mSmartRefreshLayout;

    private TextView mTvCreateTagName;

    private View mCreateTagNameContainer;

    private View mNoMatchViewContainer;

    private static final String ARG_SELECTED_TAG_LIST = "arg_selected_tag_list";

    private OnTagItemClickListener mTagItemClickListener;

    private OnTagCreateListener mTagCreateListener;

    public static MomentTagSearchResultFragment newInstance() {
        return new MomentTagSearchResultFragment();
    }

    /**
     * Stored in the arguments and read back in doBinding. It must therefore be set before
     * onPageInit to reach the view model.
     */
    public void setSelectedTagList(List<HashTagInfo> tagInfoList) {

        Bundle argumentsSafe = getArguments();
        argumentsSafe = ParcelableBundleUtils
                .putParcelableList(argumentsSafe != null ? argumentsSafe : new Bundle(),
                        ARG_SELECTED_TAG_LIST, tagInfoList);
        setArguments(argumentsSafe);
    }

    public void setOnTagItemClickListener(OnTagItemClickListener tagItemClickListener) {
        mTagItemClickListener = tagItemClickListener;
    }

    public void setOnTagCreateListener(OnTagCreateListener tagCreateListener) {
        mTagCreateListener = tagCreateListener;
    }

    public void unselectTag(HashTagInfo hashTagInfo) {
        if (vm() != null) {
            vm().unselectTag(hashTagInfo);
        }
    }

    public void selectTag(HashTagInfo hashTagInfo) {
        if (vm() != null) {
            vm().selectTag(hashTagInfo);
        }
    }

    /**
     * Hides both the result list and the no-match panel, and puts the view delegate back in its
     * content state, so the next search starts from a blank panel.
     */
    public void reset() {
        getViewDelegate().showContent();
        mNoMatchViewContainer.setVisibility(View.GONE);
        mSmartRefreshLayout.setVisibility(View.GONE);
    }

    protected void initView(View rootView) {
        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mSmartRefreshLayout = rootView.findViewById(R.id.refresh_layout);

        // 设置刷新器的回弹插值器，主要用于回弹过程中抛起或者掉落的回弹动画；
        mSmartRefreshLayout.setReboundInterpolator(factor -> EaseInterpolators.REBOUND.getInterpolation(factor));
        // 关闭下拉刷新和上拉加载
        mSmartRefreshLayout.setEnableRefresh(false);
        mSmartRefreshLayout.setEnableLoadMore(false);
        // Pull-to-refresh and pull-up load are disabled as gestures. This component only ties the
        // layout's loading state to the view model.
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm()).bindLoadingState();
        // 禁用RecyclerView默认的动画
        mRecyclerView.setItemAnimator(null);
        // Runs only when the scroll state changes, not on every scrolled pixel. Starting a drag
        // hides the keyboard. For example, with 20 items, a last visible position of 17 or more
        // triggers loadMore when hasMore is true. With 4 items, position 3 fails the "greater than
        // 3" check, so short lists never page.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // SCROLL_STATE_DRAGGING 滚动开始
                    KeyboardUtils.hideKeyboard(mRecyclerView);
                }
                LinearLayoutManager manager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastItem = manager.findLastVisibleItemPosition();
                int topicCount = vm().getCount();

                if (vm().hasMore()
                        && lastItem > LAST_COUNT_TO_LOAD_MORE
                        && lastItem >= topicCount - LAST_COUNT_TO_LOAD_MORE) {
                    vm().loadMore();
                }
            }
        });
        mRecyclerView.setLayoutManager(
                new LinearLayoutManager(getContext()));

        mTvCreateTagName = rootView.findViewById(R.id.create_tag_name);
        mCreateTagNameContainer = rootView.findViewById(R.id.create_tag_container);

        DrawableUtils.roundCorners(mCreateTagNameContainer, DensityUtil.dp2px(16.0F));

        // The label holds the last non-empty query, set by search. An empty label is ignored.
        // Otherwise a click stat is sent and creation is requested.
        ViewUtils.setThrottledClickListener(mCreateTagNameContainer, v -> {
            String createTagName = mTvCreateTagName.getText().toString();
            if (!TextUtils.isEmpty(createTagName)) {
                StatUtil.clickEvent("publish_tag",
                        "publish_click").send();
                // 提交创建标签
                vm().createTag(createTagName);
            }
        });
        mNoMatchViewContainer = rootView.findViewById(R.id.not_match_container);
    }

    protected void doBinding() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Item clicks are routed by the "view_event_click_item_add" key to the view model, which
        // answers with vme_add_item.
        RecyclerViewBinding momentUserListBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addItemBinder(new CategorySearchResultBinding(vm()))
                .setClickHandler("view_event_click_item_add", vm()).build();

        vm().bind("dataList", momentUserListBinding);

        // A null value counts as "no match", so the panel is shown.
        vm().bindVmEventHandler("vme_has_match_data", (VmEventHandler<Boolean>) hasMatchData -> {
            if (hasMatchData != null && hasMatchData) {
                mNoMatchViewContainer.setVisibility(View.GONE);
            } else {
                mNoMatchViewContainer.setVisibility(View.VISIBLE);
            }
        });

        // The stat is only sent when a tag came back. Panels are hidden either way, and the
        // listener gets the tag even when it is null; the parent dialog ignores a null tag.
        vm().bindVmEventHandler("vme_create_tag_success",
                (VmEventHandler<HashTagInfo>) hashTagInfo -> {
            if (hashTagInfo != null) {
                StatUtil.customEvent("publish_tag",
                        "publish_suc").putString("tag", hashTagInfo.name).putNumber("tag_id",
                        hashTagInfo.id).send();
            }
            mNoMatchViewContainer.setVisibility(View.GONE);
            mSmartRefreshLayout.setVisibility(View.GONE);
            if (mTagCreateListener != null) {
                mTagCreateListener.onCreate(hashTagInfo);
            }
        });

        vm().bindVmEventHandler("vme_add_item", (VmEventHandler<HashTagInfo>) item -> {
            if (mTagItemClickListener != null) {
                mTagItemClickListener.onItemClick(item);
            }
        });

        // Turns the refresh layout's load-more footer on or off to match the view model's paging
        // state.
        vm().bindVmEventHandler("vme_has_more", (VmEventHandler<Boolean>) hasMoreData -> mSmartRefreshLayout
                .setEnableLoadMore(hasMoreData));

        vm().bindVmEventHandler("vme_has_data", (VmEventHandler<Boolean>) hasData -> {
            if (hasData != null && hasData) {
                mSmartRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                mSmartRefreshLayout.setVisibility(View.GONE);
            }
        });
        // Gives the view model the starting selection, so results can be marked as already chosen.
        vm().setSelectedTagList(ParcelableBundleUtils.getParcelableList(getArgumentsSafe(),
                ARG_SELECTED_TAG_LIST));
    }

    /**
     * initView must run before doBinding, because the bindings and event handlers use the views it
     * finds.
     */
    @Override
    protected void onPageInit() {
        super.onPageInit();
        initView(getView());
        doBinding();
    }

    @Override
    public void search(String content) {
        AppLogger.log("------search: " + content);
        if (vm() != null) {
            boolean needReload = vm().setSearchKey(content);
            if (needReload) {
                if (!TextUtils.isEmpty(content)) {
                    if (mRecyclerView != null) {
                        mRecyclerView.scrollToPosition(0);
                    }
                    mTvCreateTagName.setText(content);
                    vm().refresh();
                } else {
                    mNoMatchViewContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Switches straight back to content, so the delegate's empty view never stays up. The no-match
     * panel is driven by vme_has_match_data instead.
     */
    @Override protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        getViewDelegate().showContent();
    }

    /**
     * Retry after an error refreshes with the current search key.
     */
    @Override
    public void onErrorClick(View errorView) {
        super.onErrorClick(errorView);
        vm().refresh();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_moment_tag_search_result;
    }
}
