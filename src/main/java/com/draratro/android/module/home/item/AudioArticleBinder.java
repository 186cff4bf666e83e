/*
 * Binds one audio-article row in a content list. bindView runs when a row view is created and
 * registers the user, menu, audio-player, tag and header bindings through the shared
 * ContentItemBindings helpers. bindData later pushes one item's values into those same registered
 * keys and then reports a stat for the row. The data-type teller decides which list objects reach
 * this binder at all.
 */
package com.draratro.android.module.home.item;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.BaseItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;

public class AudioArticleBinder extends BaseItemBinder<AudioArticleContentItem> {

    /**
     * Card mode chosen by the creator of this binder; bindMenu and bindHeaderVisibility compare it
     * with ContentListViewModel.CardType values to decide which header and time fields are used.
     */
    private int viewMode;
    /**
     * Serves both as the event handler for avatar, menu, play/pause and tag clicks and as the
     * source of the page name used for menu visibility and stat reporting.
     */
    protected ContentListViewModel viewModel;

    public AudioArticleBinder(ContentListViewModel viewModel, int viewMode) {
        this.viewMode = viewMode;
        this.viewModel = viewModel;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_nomal_audio_article;
    }

    @Override
    protected void bindView(RecyclerView view, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        ContentItemBindings.bindUserViews(itemViewBinding, viewModel);
        ContentItemBindings.bindMenu(itemViewBinding, viewModel, viewMode);
        ContentItemBindings.bindAudioPlayer(itemViewBinding, viewModel);
        ContentItemBindings.bindTagRecycler(itemViewBinding, viewModel, R.layout.item_audio_tag);
        ContentItemBindings.bindHeaderVisibility(itemViewBinding, viewModel, viewMode);
    }

    @Override
    @Nullable
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isAudioArticleItem(o);
    }

    /**
     * Matches only AudioArticleContentItem instances whose publishInfo is null; items that carry
     * publishInfo, and every other type, are left to other binders.
     */
    private static boolean isAudioArticleItem(Object o) {
        if (o instanceof AudioArticleContentItem) {
            return ((AudioArticleContentItem) o).publishInfo == null;
        }
        return false;
    }

    @Override
    protected void bindData(RecyclerView view, RecyclerViewBinding.ItemDataBinding itemDataBinding,
                     AudioArticleContentItem contentItem, int index) {
        // Every helper below reads contentItem.getData(), so a missing item or payload returns
        // before any value is set, leaving the row with whatever it showed last.
        if (contentItem == null || contentItem.getData() == null) {
            return;
        }
        // 设置user相关信息
        ContentItemBindings.bindUserData(itemDataBinding, contentItem, index);
        ContentItemBindings.bindCounts(itemDataBinding, contentItem, index);
        ContentItemBindings.bindTags(itemDataBinding, contentItem, index);
        ContentItemBindings.bindAudioArticle(itemDataBinding, contentItem, index);
        ContentItemBindings.bindCreateTime(itemDataBinding, contentItem, index);

        // 数据填充
        itemDataBinding.setData(R.id.tv_audio_title, contentItem.getData().title);
        // 统计
        AdStatReporter.report(contentItem,
                itemDataBinding.getItemView(), viewModel.pageName(), index);

    }
}
