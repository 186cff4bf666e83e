/*
 * Binds a font list row so that each SimpleFontInfo shows only its name in the R.id.name view of
 * the font-name item layout, with no per-view setup and no type predicate.
 */
package com.gallavik.pin.module.home.templatelist;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.pojo.SimpleFontInfo;

public class FontNameAdapter extends ItemBinder<SimpleFontInfo> {

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding vb) {

    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding vb, SimpleFontInfo data,
            int position) {
        // A null item binds an empty string, so a recycled row shows blank text rather than the
        // previous font's name.
        vb.setData(R.id.name, data==null?"": data.name);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_template_font_name_list_item;
    }
}
