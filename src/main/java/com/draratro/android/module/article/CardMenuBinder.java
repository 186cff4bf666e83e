/*
 * Binds article content items into a RecyclerView card using layout item_article_content_v2.
 * bindItemView wires the view-level parts: background, user section, pictures, tags, action bar
 * and hot comments. bindItemData fills those parts for each item and position, then reports a stat
 * event with the view model's page name. getDataTypeTeller routes only ArticleContentItem
 * instances to this binder. The chained setters must run before binding, because showMenu is read
 * in bindItemView and the stat provider in bindItemData.
 */
package com.draratro.android.module.article;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.stat.AdStatReporter;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.R;

public class CardMenuBinder extends BaseContentBinder<ArticleContentItem> {

    /**
     * bindItemView casts this to ListItemViewEventHandler, so a view model that does not implement
     * it throws ClassCastException on the first bind.
     */
    protected ContentListViewModel viewModel;
    /**
     * Defaults to true, so the action bar menu is shown unless setShowMenu(false) is called.
     */
    private boolean showMenu = true;
    private StatUtil.IStatArgsProvider statArgsProvider;
    /**
     * Passed only to bindHeaderByType, which receives it along with the item and position.
     */
    protected int type;

    public CardMenuBinder(ContentListViewModel viewModel, int type) {
        this.viewModel = viewModel;
        this.type = type;
    }

    public CardMenuBinder setShowMenu(boolean isShow) {
        showMenu = isShow;
        return this;
    }

    public CardMenuBinder setStatArgsProvider(StatUtil.IStatArgsProvider statArgsProvider) {
        this.statArgsProvider = statArgsProvider;
        return this;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        ArticleBindings.bindContentBackground(itemViewBinding);
        ArticleBindings.bindUserSection(itemViewBinding, (ListItemViewEventHandler) viewModel);
        ArticleBindings.bindPictures(itemViewBinding, (ListItemViewEventHandler) viewModel);
        ArticleBindings.bindTagList(itemViewBinding, viewModel);
        ArticleBindings.bindActionBar(itemViewBinding, viewModel, showMenu);
        ArticleBindings.bindHotCommentVisibility(itemViewBinding);
        ArticleBindings.bindActivityHotComment(itemViewBinding);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, ArticleContentItem item, int position) {
        ArticleBindings.setContentBackground(itemDataBinding, item.getData(), position);

        ArticleBindings.bindHeaderByType(itemDataBinding, item, position, type);
        ArticleBindings.bindPictureAndContent(itemDataBinding, item, position);
        ArticleBindings.bindTags(itemDataBinding, (ContentItem) item, position);
        ArticleBindings.bindCounts(itemDataBinding, (ContentItem) item, position);

        ArticleBindings.bindHotComment(itemDataBinding, item, position);

        ArticleBindings.bindActivityHotCommentData(itemDataBinding, item, position);
        // stat
        AdStatReporter.track(item, itemDataBinding.getItemView(), viewModel.pageName(), position, statArgsProvider != null ? statArgsProvider.args() : null);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // An ArticleContentItem is claimed by this binder, while any other object, including null,
        // is left to other binders.
        return CardMenuBinder::isArticleItem;
    }

    private static boolean isArticleItem(Object o) {
        return o instanceof ArticleContentItem;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_article_content_v2;
    }
}
