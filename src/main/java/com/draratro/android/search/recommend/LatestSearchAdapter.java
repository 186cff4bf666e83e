/*
 * Binds each SearchHistory row of the recent-search list into layout_search_item. onBindItemData
 * writes the entry's title for each row. onBindItemView, run for the item view, makes the close
 * icon visible and routes its click to the view model's LATEST_ITEM_DELETE_CLICK handler, which
 * removes the entry.
 */
package com.draratro.android.search.recommend;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.gallavik.pin.R;

public class LatestSearchAdapter extends ItemBinder<SearchHistory> {
    private SearchRecommendViewModel viewModel;

    public LatestSearchAdapter(SearchRecommendViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void onBindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, SearchHistory item, int position) {
        binding.setData(R.id.tv_title, item.title);
    }

    @Override
    protected void onBindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        binding.getView(R.id.iv_close).setVisibility(View.VISIBLE);
        // The view model passed to the constructor receives this click, so it must be the same
        // instance that registers a handler under this key.
        binding.bindViewEvent(R.id.iv_close, SearchRecommendViewModel.LATEST_ITEM_DELETE_CLICK, ViewEvents.CLICK, viewModel);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_search_item;
    }
}
