/*
 * Draws a skeleton card for list entries whose item type is 1. All styling is done once in
 * bindItemView: a rounded avatar, 8dp corners on the cover and on both content blocks, and a white
 * card background with 12dp corners. bindItemData does nothing, so every placeholder looks the
 * same.
 */
package com.draratro.android.module.home.item;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.draratro.android.pojo.IItemType;
import com.gallavik.pin.R;

public class HomePlaceholderBinder extends cn.uc.android.lib.valuebinding.binding.ItemBinder<Object> {

   @Override
   protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding viewBinder) {
      View view = viewBinder.getView(R.id.iv_placeholder_avatar);
      DrawableUtils.roundCorners(view);

      // dpToPx converts to pixels for the current screen density, so the radius keeps the same
      // physical size on every screen.
      int corner = DensityUtil.dpToPx(8f);
      view = viewBinder.getView(R.id.iv_placeholder_cover);
      // Four equal radii round every corner by the same amount.
      DrawableUtils.applyCornerRadii(view, new float[]{corner, corner, corner, corner});

      corner = DensityUtil.dpToPx(8f);
      view = viewBinder.getView(R.id.iv_placeholder_content1);
      DrawableUtils.applyCornerRadii(view, new float[]{corner, corner, corner, corner});
      view = viewBinder.getView(R.id.iv_placeholder_content2);
      DrawableUtils.applyCornerRadii(view, new float[]{corner, corner, corner, corner});

      corner = DensityUtil.dpToPx(12f);
      viewBinder.getItemView().setBackground(DrawableUtils.createSolidDrawable(Color.WHITE, corner));
   }

   @Override
   protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding dataBinder, Object data, int position) {
      // placeholder items have no data to bind.
   }

   @Override
   public int getLayoutResId() {
      return R.layout.item_content_placeholder;
   }

   @Nullable
   @Override
   public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
      return HomePlaceholderBinder::isPlaceholderItem;
   }

   /**
    * Accepts only IItemType objects that report type 1; anything else returns false, including
    * null, because instanceof is false for null.
    */
   private static boolean isPlaceholderItem(Object o) {
      if (o instanceof IItemType) {
         return ((IItemType) o).itemType() == 1;
      }
      return false;
   }
}
