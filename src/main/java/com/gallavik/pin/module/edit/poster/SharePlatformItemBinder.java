/*
 * Binds share-platform entries into list rows using the item_poster_edit_finish_share layout,
 * setting each row's icon and title from its PlatformInfo.
 */
package com.gallavik.pin.module.edit.poster;

import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.gallavik.pin.R;
import com.gallavik.pin.module.share.PlatformInfo;

public class SharePlatformItemBinder extends BaseItemBinder<PlatformInfo> {

    /**
     * No per-view setup is needed; all the work happens per item in bindItem.
     */
    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {

    }

    /**
     * The icon goes to iv_platform through a cast to ImageView, so that view id must be an
     * ImageView in the layout.
     */
    @Override
    protected void bindItem(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, PlatformInfo info, int position) {
        ((ImageView) binding.getView(R.id.iv_platform)).setImageResource(info.iconRes);
        binding.setData(R.id.tv_platform, info.title);

    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_poster_edit_finish_share;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }
}
