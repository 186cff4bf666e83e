/*
 * Binds a chip for a recently used hashtag. The item view gets 16dp rounded corners in onBindView,
 * and onBindData sets each tag's name into R.id.tag.
 */
package com.draratro.android.edit.binding;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.draratro.android.edit.viewmodel.MomentTagViewModel;
import com.gallavik.pin.R;

public class RecentTagBinding extends RecyclerItemBinder<HashTagInfo> {

    private MomentTagViewModel viewModel;

    public RecentTagBinding(MomentTagViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_moment_tag_recent_used;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    protected void onBindView(RecyclerView recycler, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // The radius is given in dp and converted to pixels for the device before the corners are
        // rounded.
        DrawableUtils.roundCorners(itemViewBinding.getItemView(), DensityUtil.dp2px(16.0F));
    }

    @Override
    protected void onBindData(RecyclerView recycler, RecyclerViewBinding.ItemDataBinding itemDataBinding,
                              HashTagInfo data, int position) {
        // Only the tag's name is displayed; its id is not bound to any view.
        itemDataBinding.setData(R.id.tag, data.name);
    }

}
