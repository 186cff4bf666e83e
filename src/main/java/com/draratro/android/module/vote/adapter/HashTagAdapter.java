/*
 * Item binder that shows each HashTagInfo's name in the tv_tag_name view of the item_vote_tag
 * layout, with no per-view setup.
 */
package com.draratro.android.module.vote.adapter;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.polo.HashTagInfo;
import com.gallavik.pin.R;

public class HashTagAdapter extends BaseItemBinder<HashTagInfo> {
    @Override
    protected void onBindView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding viewBinding) {

    }

    @Override
    protected void onBindData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding dataBinding, HashTagInfo data, int position) {
        // Only the name field is bound; no other HashTagInfo field reaches the row.
        dataBinding.setData(R.id.tv_tag_name, data.name);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_vote_tag;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }
}
