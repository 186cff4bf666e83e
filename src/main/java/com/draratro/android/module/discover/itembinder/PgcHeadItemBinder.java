/*
 * Binds PGCData title rows to the layout_pgc_item_head layout. bindItemView registers an
 * image-loading ValueBinding under iv_head_icon. bindItemData sets the title and cover URL by view
 * id. The type predicate accepts only items whose viewType is VIEW_TYPE_TITLE. The static setTitle
 * and setHeadIcon helpers write the same two views directly, bypassing the binding.
 */
package com.draratro.android.module.discover.itembinder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.draratro.android.module.discover.pojo.PGCData;
import com.draratro.android.utils.ImageLoaders;
import com.gallavik.pin.R;

public class PgcHeadItemBinder extends cn.uc.android.lib.valuebinding.binding.ItemBinder<PGCData> {

    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding binding) {
        binding.bind(R.id.iv_head_icon, new ValueBinding<>(binding.getView(R.id.iv_head_icon), PgcHeadItemBinder::loadIcon));
    }

    private static void loadIcon(ImageView iv, String url) {
        ImageLoaders.loadImage(iv, url, 0);
    }

    @Override
    protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding binding, PGCData data, int position) {
        binding.setData(R.id.tv_title, data.title);
        // The cover URL goes to the id that bindItemView paired with loadIcon, so the head icon
        // shows coverUrl; PGCData has no separate icon field.
        binding.setData(R.id.iv_head_icon, data.coverUrl);
    }

    private static boolean isHeadItem(Object o) {
        return o instanceof PGCData && ((PGCData) o).viewType == PGCData.VIEW_TYPE_TITLE;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return PgcHeadItemBinder::isHeadItem;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_pgc_item_head;
    }

    public static void setTitle(View view, String title) {
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
    }

    public static void setHeadIcon(View view, String icon) {
        ImageLoaders.loadImage((ImageView) view.findViewById(R.id.iv_head_icon), icon, 0);
    }
}
