/*
 * Binds audio article cards in a list, claiming only items that are AudioArticleContentItem
 * instances. View setup wires user views, menu events, the audio player and the tag list through
 * shared ContentItemBindings helpers, each given the view model. Data binding fills user,
 * interaction, tag and audio fields, then the title, and finally reports the bound card for stats
 * using the view model's page name. The view model passed to the constructor is shared by every
 * card this binder creates.
 */
package com.draratro.android.module.home.item;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.au.utils.check.Preconditions;
import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;

/**
 * 音频文章卡片的item binder
 */
public class HomeItemBinder extends cn.uc.android.lib.valuebinding.binding.ItemBinder<AudioArticleContentItem> {

    public ContentListViewModel viewModel;

    public HomeItemBinder(ContentListViewModel vm) {
        viewModel = vm;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_recommend_audio_article;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // Lets the list pick this binder for any item that is an AudioArticleContentItem.
        return HomeItemBinder::isAudioArticle;
    }

    private static boolean isAudioArticle(Object object) {
        if (object instanceof AudioArticleContentItem) {
            return true;
        }
        return false;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // Runs once per created item view; the helpers receive the view model so their listeners
        // can act on it later.
        ContentItemBindings.bindUserViews(itemViewBinding, viewModel);
        ContentItemBindings.bindMenuEvents(itemViewBinding, viewModel);
        ContentItemBindings.bindAudioPlayer(itemViewBinding, viewModel);
        ContentItemBindings.bindTagList(itemViewBinding, viewModel);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, AudioArticleContentItem itemData, int position) {
        Preconditions.checkArgument(itemData.getData() != null, "音频卡片信息为null");

        // Returns before any binding when the item holds no article data, leaving the view with
        // whatever it showed before.
        if (itemData == null || itemData.getData() == null) {
            return;
        }

        ContentItemBindings.bindUserData(itemDataBinding, itemData, position);
        ContentItemBindings.bindInteraction(itemDataBinding, itemData, position);
        ContentItemBindings.bindTags(itemDataBinding, itemData, position);
        //音频卡片
        ContentItemBindings.bindAudioArticle(itemDataBinding, itemData, position);

        if (itemData.getData() != null) {
            itemDataBinding.setData(R.id.tv_title, itemData.getData().title);
        }

        // Runs each time a card is bound, after all fields are set, with the card's view and list
        // position.
        AdStatReporter.report(itemData, itemDataBinding.getItemView(), viewModel.pageName(), position);
    }
}
