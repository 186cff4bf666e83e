/*
 * Binds a list item laid out as a single banner image to ad data. Subclasses supply extractAd to
 * pull the ad out of their own item type, and bindItemData passes it to the banner binding set up
 * once per view in bindItemView.
 */
package com.draratro.android.module.home.item;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.polo.AD;
import com.weltezo.android.util.DensityUtil;
import com.draratro.android.utils.ImageLoaders;
import com.gallavik.pin.R;

/**
 * 广告卡片渲染
 */
public abstract class AdBinder<ItemData> extends cn.uc.android.lib.valuebinding.binding.ItemBinder<ItemData> {

    @Override
    public int getLayoutResId() {
        return R.layout.item_ad;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // The banner view is bound once per item view; each later setData on the same id runs
        // bindBannerImage with the new ad.
        itemViewBinding.bind(R.id.iv_banner, new ValueBinding<ImageView, AD>(itemViewBinding.getView(R.id.iv_banner), AdBinder::bindBannerImage));
    }


    private static void bindBannerImage(ImageView v, AD data) {
        // Loads the ad's background image into the banner with corners rounded by 8dp.
        ImageLoaders.loadImage(v, data.bgImgUrl, DensityUtil.dp(8.0f));
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, ItemData itemData, int position) {
        itemDataBinding.setData(R.id.iv_banner, extractAd(itemData));
    }

    /**
     * Subclasses return the ad held by their item type.
     */
    protected abstract AD extractAd(ItemData data) ;
}
