/*
 * Binds article cards that are still being uploaded. The type teller claims each
 * ArticleContentItem with non-null publishInfo, and this class adds upload progress and retry
 * views on top of CardMenuBinder's bindings. In the data phase it calls the superclass first, then
 * shows the uploading layout and hides the lock icon, so these two visibilities take effect over
 * what the superclass set.
 */
package com.draratro.android.module.article;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.gallavik.pin.R;

public class ArticleUploadingBinder extends CardMenuBinder {

    public ArticleUploadingBinder(ContentListViewModel viewModel, int feedType) {
        super(viewModel, feedType);
    }

    @Override
    protected void bindItemView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding ivb) {
        super.bindItemView(rv, ivb);

        ArticleBindings.bindUploadState(ivb, viewModel);
    }

    @Override
    protected void bindItemData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding idb, ArticleContentItem articleContentItem, int positionInData) {
        super.bindItemData(rv, idb, articleContentItem, positionInData);

        idb.getView(R.id.layout_uploading).setVisibility(View.VISIBLE);
        idb.getView(R.id.iv_private).setVisibility(View.GONE);

        ArticleBindings.bindUploadData(idb, articleContentItem, positionInData);

    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // Any other data, including articles without publishInfo, is rejected here.
        return (Object data) -> {
            return data instanceof ArticleContentItem
                    && ((ArticleContentItem) data).publishInfo != null;
        };
    }
}
