/*
 * Binds ad items in the home content list. AdBinder does the shared ad binding from the AD that
 * extractAd returns, and then a view report is sent with the list view model's page name and the
 * item position. The type teller sends only AdContentItem instances to this binder.
 */
package com.draratro.android.module.home.item;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.polo.AD;
import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.pojo.AdContentItem;
import com.draratro.android.stat.AdStatReporter;

public class AdContentItemBinder extends AdBinder<AdContentItem> {
   protected ContentListViewModel viewModel;

   public AdContentItemBinder(ContentListViewModel viewModel) {
      this.viewModel = viewModel;
   }

   @Override
   protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding dataBinder, AdContentItem data, int position) {
      // Base binding runs first, so the item view already holds its content when the report
      // receives it.
      super.bindItemData(parent, dataBinder, data, position);
      // 浏览上报
      AdStatReporter.report(data, dataBinder.getItemView(), viewModel.pageName(), position);
   }

   @Override
   protected AD extractAd(AdContentItem dataItem) {
      return dataItem.advertisingInfo;
   }

   @Nullable
   @Override
   public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
      return AdContentItemBinder::isAdContentItem;
   }

   private static boolean isAdContentItem(Object o) {
      if (o instanceof AdContentItem) {
         return true;
      }
      return false;
   }
}
