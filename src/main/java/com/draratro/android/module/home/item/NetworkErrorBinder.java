/*
 * Supplies a placeholder row with a white rounded background for list entries whose item type
 * reports 2. It carries no per-item data, so all of its work happens when the row view is created.
 */
package com.draratro.android.module.home.item;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.draratro.android.pojo.IItemType;
import com.gallavik.pin.R;

public class NetworkErrorBinder extends BaseItemBinder<Object> {

    @Override
    @Nullable
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isNetworkErrorItem(o);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_content_network_error_placeholder;
    }

    /**
     * Any IItemType whose itemType() returns 2 matches; every other object, including null, is
     * left to other binders.
     */
    private static boolean isNetworkErrorItem(Object o) {
        if (o instanceof IItemType) {
            return ((IItemType) o).itemType() == 2;
        }
        return false;
    }

    @Override
    protected void bindView(RecyclerView view, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // Converts a 12dp corner radius to pixels for the opaque white (0xffffffff) solid
        // background, which is applied once when the row view is created.
        int radius = DensityUtil.dp2px(12);
        itemViewBinding.getItemView().setBackground(DrawableUtils.createSolidDrawable(0xffffffff, radius));
    }

    @Override
    protected void bindData(RecyclerView view, RecyclerViewBinding.ItemDataBinding itemDataBinding, Object o, int i) {
    }
}
