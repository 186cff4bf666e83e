/*
 * Binds one PlatformInfo to a row inflated from item_share. onBindItemData puts the platform's
 * icon resource into the iv_platform image and its title into tv_platform through the binding's
 * setData, for each bound position.
 */
package com.gallavik.pin.module.share;

import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinding;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding.ItemDataBinding;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding.ItemDataTypeTeller;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding.ItemViewBinding;

import com.gallavik.pin.R;

public class SharePlatformBinding extends RecyclerItemBinding<PlatformInfo> {

  @Override
  public int getLayoutResId() {
    return R.layout.item_share;
  }

  @Override
  protected void onBindItemView(RecyclerView adapter, ItemViewBinding itemViewBinding) {

  }

  @Override
  protected void onBindItemData(RecyclerView adapter, ItemDataBinding itemDataBinding, PlatformInfo platformInfo, int position) {
    // The cast requires iv_platform in item_share to be an ImageView; any other view type would
    // throw ClassCastException here.
    ImageView imageView = (ImageView) itemDataBinding.getView(R.id.iv_platform);
    imageView.setImageResource(platformInfo.iconRes);
    itemDataBinding.setData(R.id.tv_platform, platformInfo.title);
  }

  @Nullable
  @Override
  public ItemDataTypeTeller getDataTypeTeller() {
    return null;
  }
}
