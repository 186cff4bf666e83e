/*
 * Shows post search results by reusing the shared content list fragment. After the view exists,
 * the search key and search type are copied from the fragment arguments into the view model. Later
 * keyword changes arrive through search(), which clears the list and refreshes only when the
 * keyword really changed. Paging runs through SmartRefreshComponent with pull-to-refresh turned
 * off.
 */
package com.draratro.android.search.result.content;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.util.DensityUtil;
import com.draratro.android.module.base.ContentListFragment;
import com.draratro.android.search.SearchViewHelper;
import com.draratro.android.search.ISearchView;
import com.draratro.android.stat.PageName;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import java.util.Map;

@PageName("search_post")
public class MomentResultFragment extends ContentListFragment<SearchContentListViewModel> implements ISearchView {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // vm() is read only after super.onViewCreated, so the keyword and type arrive after the
        // base class has done its own view setup.
        vm().setSearchKey(getArgumentsSafe().getString("search_key"));
        vm().setSearchType(getArgumentsSafe().getInt("search_type"));
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Pull-down refresh is off. New data comes only from load-more or from an explicit
        // refresh() after a keyword change.
        mSmartRefreshLayout.setEnableRefresh(false);

        SmartRefreshComponent smartRefreshComponent =
                new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm());
        smartRefreshComponent.bindLoadingState();

        int spaceSize = DensityUtil.dp2px(16);
        // Every row gets the same 16dp gap below it; the lambda ignores side, position and index.
        SpaceItemDecoration spaceDecoration = new SpaceItemDecoration(0, SpaceItemDecoration.SIDE_BOTTOM, (side, position, index) -> spaceSize);
        mRecyclerView.addItemDecoration(spaceDecoration);
        // The 12dp top padding with clipToPadding off makes the first row start 12dp down while
        // rows can still scroll through that strip.
        mRecyclerView.setPadding(0, DensityUtil.dp2px(12), 0, 0);
        mRecyclerView.setClipToPadding(false);
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        // Page-show stats and item-exposure stats use the same map, built from the search
        // arguments.
        return itemExposureParams();
    }

    @Override
    protected Map<String, String> itemExposureParams() {
        return SearchViewHelper.buildSearchParams(getArgumentsSafe());
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        bindHomeRecyclerViewBinding(builder);
    }

    @Override
    public void search(String newStr) {
        // setSearchKey returns false when the keyword is unchanged, so repeating the same search
        // neither scrolls nor reloads.
        if (vm() != null && vm().setSearchKey(newStr)) {
            if (mRecyclerView != null) {
                // Jumps to the top before refresh so the new results are not shown at the old
                // scroll offset.
                mRecyclerView.scrollToPosition(0);
            }
            vm().refresh();
        }
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        SearchViewHelper.showEmptyState(emptyView);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.qx_layout_smart_refresh;
    }

    @Override
    protected boolean isCardMenuEnable() {
        return false;
    }
}
