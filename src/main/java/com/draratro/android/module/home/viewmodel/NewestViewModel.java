/*
 * Backs the newest tab. Pages are loaded through a lazily created HomeFeedPageModel, and
 * in-progress article uploads for business types 7 and 13 appear at the top through the
 * publish-aware parent. Each refresh also pushes the model's ad list and an ad-header visibility
 * flag into bindings. Load-more drops items already in the list. A load error changes the first
 * placeholder's item type. Until real data arrives, the list defaults to ten placeholder items.
 */
package com.draratro.android.module.home.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.module.home.model.HomeFeedPageModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.ContentPlaceHolderItem;
import com.gallavik.pin.lib.base.ListPageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 最新Tab页ViewModel
 */
public class NewestViewModel extends PublishContentListViewModel {
    public static final String KEY_AD_GROUP = "key_ad_group";//广告集
    public static final String KEY_AD_HEADER_VISIBLE = "key_header_visible";//广告头部是否显示
    HomeFeedPageModel mModel;

    public NewestViewModel(Application app) {
        super(app);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        // Created on the first call. onRefreshList and showBanner read mModel directly, so they
        // depend on model() having run first.
        if (mModel == null) {
            mModel = new HomeFeedPageModel();
        }

        return mModel;
    }

    @Override
    protected void onRefreshList(List<ContentItem> list) {
        super.onRefreshList(list);
        // When the new ad list is empty, the ad group binding keeps its previous value and only
        // the visibility flag turns false.
        if (!CollectionUtil.isEmpty(mModel.getAdList())) {
            setBindingValue(KEY_AD_GROUP, mModel.getAdList());
        }
        setBindingValue(KEY_AD_HEADER_VISIBLE, !CollectionUtil.isEmpty(mModel.getAdList()));
    }

    @Override
    protected void onLoadMoreList(List<ContentItem> list) {
        List<ContentItem> currentList = getValue("dataList");
        // 去掉已在列表中的重复内容
        CollectionUtil.removeIf(list, (item) -> CollectionUtil.find(currentList, (singleItem) -> singleItem.postId() == item.postId() && singleItem.contentType == item.contentType) != null);
        super.onLoadMoreList(list);
    }

    @Override
    public List<ContentItem> getDefaultContentItemList() {
        List<ContentItem> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ContentItem item = new ContentPlaceHolderItem();
            // Ten placeholders with item type 1. onThrowableOccur switches the first one to type
            // 2.
            item.itemType = 1;
            list.add(item);
        }
        return list;
    }


    @Override
    protected void onThrowableOccur(Throwable throwable) {
        super.onThrowableOccur(throwable);
        // Acts only while placeholders are showing. Only the item at index 0 is changed, and it is
        // re-bound in place.
        if (isPlaceHolder()) {
            ContentItem item = getData(0);
            item.itemType = 2;
            setBindingValue("dataList", UpdateSingle.of(0, item));
        }
    }

    @Override
    protected List<Integer> supportUploadingBizTypes() {
        List<Integer> list = new ArrayList<>();
        // These two values are the ones isSupportArticle looks for, so publish events are handled
        // for this list.
        list.add(7);
        list.add(13);
        return list;
    }

    public boolean showBanner() {
        return !CollectionUtil.isEmpty(mModel.getAdList());
    }

    @Override
    public String pageName() {
        return "home_new";
    }
}
