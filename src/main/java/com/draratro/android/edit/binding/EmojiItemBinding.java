/*
 * Binds one emoji cell. onBindData pushes the entry's asset path under R.id.emoji. The
 * ValueBinding set up in onBindView turns that path into an asset url through EmojiUtils and loads
 * it into the ImageView with Glide.
 */
package com.draratro.android.edit.binding;

import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.bumptech.glide.Glide;
import com.draratro.android.utils.EmojiUtils;
import com.gallavik.pin.R;

public class EmojiItemBinding extends RecyclerItemBinder<EmojiUtils.EmojiEntry> {

    @Override
    public int getLayoutResId() {
        return R.layout.item_emoji_list;
    }

    @Override
    @Nullable
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }

    @Override
    protected void onBindView(RecyclerView recycler, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // The lambda casts the pushed value to String, so only asset paths may be set under
        // R.id.emoji.
        itemViewBinding.bind(R.id.emoji, new ValueBinding<>(itemViewBinding.getView(R.id.emoji), (view, value) -> {
            loadEmoji((ImageView) view, (String) value);
        }));
    }

    @Override
    protected void onBindData(RecyclerView recycler, RecyclerViewBinding.ItemDataBinding itemDataBinding,
                              EmojiUtils.EmojiEntry data, int position) {
        itemDataBinding.setData(R.id.emoji, data.getAssetPath());
    }

    private static void loadEmoji(ImageView emoji, String assetPath) {
        // Glide.with(view) ties the load to the view's lifecycle. Loading into a reused ImageView
        // replaces that view's earlier request, so a recycled cell never shows the previous emoji.
        Glide
                .with(emoji)
                .load(EmojiUtils.toAssetUrl(assetPath))
                .into(emoji);
    }

}
