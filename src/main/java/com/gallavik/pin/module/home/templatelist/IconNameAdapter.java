/*
 * Binds rows that pair a drawable icon with a text label. bindView wires a single value binding on
 * the icon slot, and its consumer sets both the icon image and the name text. Because of that,
 * bindData only has to push the whole IconNameItem into that one slot.
 */
package com.gallavik.pin.module.home.templatelist;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.gallavik.pin.R;

public class IconNameAdapter extends ItemBinder<IconNameAdapter.IconNameItem> {

    public static class IconNameItem {
        @DrawableRes
        public int iconRes;
        public String name;

        public IconNameItem(@DrawableRes int iconRes, String name) {
            this.iconRes = iconRes;
            this.name = name;
        }
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding vb) {
        // Looked up once per view holder and captured by the consumer below, which writes the
        // label each time the icon slot receives an item.
        TextView name = (TextView)vb.getView(R.id.name);

        vb.bind(R.id.icon, new ValueBinding(vb.getView(R.id.icon), null, null, new ValueBinding.ValueConsumer<ImageView, IconNameItem>() {

            @Override
            public void consume(ImageView icon, IconNameItem data) {
                bind(icon, data);
            }

            void bind(ImageView icon, IconNameItem data) {
                // A null item returns early and leaves both views untouched, so a recycled row
                // keeps its previous icon and label.
                if(data==null) return;

                icon.setImageResource(data.iconRes);
                name.setText(data.name);
            }
        }));
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding vb, IconNameItem data, int position) {
        vb.setData(R.id.icon, data);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_template_effect_name_list_item;
    }
}
