/*
 * Base class for list view models that show the user's articles being published at the head of the
 * list. The constructor registers one listener with the app-wide ArticlePublishManager, and
 * onDestroy removes it. Each publish callback finds the matching row by publish id, then inserts
 * it, updates its state or progress, replaces it with the finished content, or removes it. On
 * refresh, rows for publishes still running are prepended to the fetched page.
 * mCurrentUploadingItemList tracks rows inserted by onStart so they can outlive a refresh. All of
 * this is skipped unless supportUploadingBizTypes includes 7 or 13.
 */
package com.draratro.android.module.home.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.listener.ArticlePublishListenerAdapter;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.publish.pojo.FileUploadInfo;
import com.draratro.android.publish.pojo.ImageFileUploadInfo;
import com.draratro.android.utils.UriBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 需要处理发布的列表
 */
public abstract class PublishContentListViewModel extends ContentListViewModel<ContentItem> {
    public static final String VM_EVENT_INSERT_PUBLISH_ITEM = "vm_event_insert_publish_item";
    public static final String VIEW_EVENT_RETRY = "view_event_retry";
    public static final String KEY_UPLOADING_STATE = "key_uploading_state";
    public static final String KEY_UPLOADING_PROGRESS = "key_uploading_progress";

    /**
     * Rows added through insertUploadingItem. On refresh they are kept only when the list holds
     * exactly this many items; otherwise the list is cleared.
     */
    public List<ContentItem> mCurrentUploadingItemList = new ArrayList<>();

    public PublishContentListViewModel(Application application) {
        super(application);
        ArticlePublishManager.getInstance().addGlobalListener(mArticlePublishListenerAdapter);
        // A retry from a row re-submits that row's publish info. Rows without publishInfo, such as
        // ordinary content, are ignored.
        bindListItemViewEventHandler(VIEW_EVENT_RETRY, (ListItemViewEventHandler<ContentItem>) (event, position, data, extra, view) -> {
            if (data == null || data.publishInfo == null) return;
            ArticlePublishManager.getInstance().retryPublish(data.publishInfo);
        });
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        ArticlePublishManager.getInstance().removeGlobalListener(mArticlePublishListenerAdapter);
    }

    private boolean isSupportArticle() {
        List<Integer> supportTypes = supportUploadingBizTypes();
        // A null or empty list means no support, which is the base default. In that case every
        // publish callback and loadUploadingList return early.
        return !CollectionUtil.isEmpty(supportTypes) && (supportTypes.contains(7) || supportTypes.contains(13));
    }

    private ArticlePublishListenerAdapter mArticlePublishListenerAdapter = new ArticlePublishListenerAdapter() {
        @Override
        public void onStart(ArticlePublishInfo articlePublishInfo) {
            super.onStart(articlePublishInfo);
            if (!isSupportArticle()) return;
            AppLogger.log("onStart articlePublishInfo = %s", articlePublishInfo);
            // A negative index means no row with this publish id is in the list yet, so a new row
            // is inserted and the view is notified. Otherwise the existing row is set back to
            // state 0.
            int index = getUploadingIndex(articlePublishInfo);
            if (index < 0) {
                insertUploadingItem(articlePublishInfo);
                fireEvent(VM_EVENT_INSERT_PUBLISH_ITEM);
            } else {
                updateUploadingState(index, 0);
            }
        }

        @Override
        public void onProgress(ArticlePublishInfo articlePublishInfo) {
            super.onProgress(articlePublishInfo);
            if (!isSupportArticle()) return;
            AppLogger.log("onProgress articlePublishInfo = %s", articlePublishInfo);
            int index = getUploadingIndex(articlePublishInfo);
            // updateUploadingProgress ignores -1, so progress for a publish with no row is
            // dropped.
            updateUploadingProgress(index);
        }

        @Override
        public void onSuccess(ArticlePublishInfo articlePublishInfo, Object o) {
            // The result must be a BaseArticleInfo. Any other type throws ClassCastException here,
            // before the list changes.
            BaseArticleInfo articleInfo = (BaseArticleInfo) o;
            super.onSuccess(articlePublishInfo, articleInfo);
            if (!isSupportArticle()) return;
            AppLogger.log("onSuccess articlePublishInfo = %s", articlePublishInfo);
            int index = getUploadingIndex(articlePublishInfo);
            // State 6 is set on the row before the row is replaced by the finished content item
            // below.
            updateUploadingState(index, 6);
            ContentItem item = ContentItem.createContentItem(articleInfo);
            try {
                // The cast and the index lookups sit inside the try. If the item is not an
                // ArticleContentItem, or fileUploadInfoList is shorter than the cover list, the
                // exception is printed and the item is used with its covers unchanged.
                ArticleContentItem articleItem = (ArticleContentItem) item;
                if (!CollectionUtil.isEmpty(articleItem.articleInfo.coverURLList)) {
                    List<String> imageUrlList = new ArrayList<>();
                    for (int i = 0; i < articleItem.articleInfo.coverURLList.size(); i++) {
                        String webUrl = articleItem.articleInfo.coverURLList.get(i);
                        // Covers and upload infos are paired by index, and a cover whose upload
                        // info is not an image is left out. For example, cover 0 backed by an
                        // 800x600 image becomes its URL with w=800 and h=600 added.
                        FileUploadInfo fileUploadInfo = articlePublishInfo.fileUploadInfoList.get(i);
                        if (fileUploadInfo instanceof ImageFileUploadInfo) {
                            ImageFileUploadInfo imageFileUploadInfo = (ImageFileUploadInfo) fileUploadInfo;
                            UriBuilder builder = new UriBuilder(StringUtils.trim(webUrl));
                            builder.addParam("w", String.valueOf(imageFileUploadInfo.imageWidth));
                            builder.addParam("h", String.valueOf(imageFileUploadInfo.imageHeight));
                            imageUrlList.add(builder.toString());
                        }
                    }
                    articleItem.articleInfo.coverURLList = imageUrlList;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // Replaces the row in place. Nothing happens when no row matched.
            updateUploadingItem(index, item);
        }

        @Override
        public void onFailure(ArticlePublishInfo articlePublishInfo, int errorCode, String errorMessage) {
            super.onFailure(articlePublishInfo, errorCode, errorMessage);
            if (!isSupportArticle()) return;
            AppLogger.log("onFailure code = %d,msg = %s,articlePublishInfo =%s", errorCode, errorMessage, articlePublishInfo);
            int index = getUploadingIndex(articlePublishInfo);
            // State 7 keeps the row in the list, so VIEW_EVENT_RETRY can start the publish again
            // from it.
            updateUploadingState(index, 7);
        }

        @Override
        public void onDelete(ArticlePublishInfo articlePublishInfo) {
            super.onDelete(articlePublishInfo);
            if (!isSupportArticle()) return;
            AppLogger.log("onDelete articlePublishInfo =%s", articlePublishInfo);
            int index = getUploadingIndex(articlePublishInfo);
            if (index < 0) return;
            // Removes the row. A delete for a publish that has no row does nothing.
            setBindingValue("dataList", ListRemoveUpdate.of(index));
        }
    };

    @Override
    protected void onRefreshList(List<ContentItem> list) {
        // Example: the list shows only two rows inserted by onStart, and the manager still returns
        // one of them. removeAll drops tracked rows equal to reloaded ones so nothing is doubled,
        // and the rest are appended after the manager's rows. If the list holds anything else,
        // tracking is reset.
        List<ContentItem> uploadingList = loadUploadingList();
        if (getCount() == mCurrentUploadingItemList.size()) {
            mCurrentUploadingItemList.removeAll(uploadingList);
            uploadingList.addAll(mCurrentUploadingItemList);
        } else {
            mCurrentUploadingItemList.clear();
        }
        if (!CollectionUtil.isEmpty(uploadingList)) {
            // Upload rows go ahead of the fetched page, from index 0 onward.
            list.addAll(0, uploadingList);
        }
        super.onRefreshList(list);
    }

    private List<ContentItem> loadUploadingList() {
        List<ContentItem> itemList = new ArrayList<>();
        if (isSupportArticle()) {
            List<ArticlePublishInfo> articlePublishInfos = ArticlePublishManager.getInstance().getPublishingInfos();
            for (ArticlePublishInfo info : articlePublishInfos) {
                ContentItem item = ContentItem.createContentItem(info);
                // createContentItem can return null for a publish info, and such entries are
                // skipped.
                if (item == null) continue;
                itemList.add(item);
            }
        }
        return itemList;
    }

    public int getUploadingIndex(ArticlePublishInfo articlePublishInfo) {
        // Rows are matched by publish id, not by object identity. A null info, a null id or an
        // empty list gives -1. Only rows that carry publishInfo can match, and the scan is linear
        // from the top.
        if (articlePublishInfo == null || articlePublishInfo.id == null) {
            return -1;
        }
        if (isListEmpty()) return -1;
        int count = getCurrentTotal();
        for (int i = 0; i < count; i++) {
            ContentItem item = getData(i);
            if (item.publishInfo != null && articlePublishInfo.id.equals(item.publishInfo.id)) {
                return i;
            }
        }
        return -1;
    }

    private void updateUploadingItem(int index, ContentItem item) {
        if (index < 0 || item == null) return;
        setBindingValue("dataList", UpdateSingle.of(index, item));
    }

    private void insertUploadingItem(ArticlePublishInfo articlePublishInfo) {
        ContentItem item = ContentItem.createContentItem(articlePublishInfo);
        AppLogger.log("insertUploadingItem " + item);
        if (item == null) return;
        mCurrentUploadingItemList.add(item);
        // The row is prepended in place only when the list is non-empty and listType() is 0.
        // Otherwise the dataList binding is set to a new list holding just this row.
        if (getCount() != 0 && (listType() == 0)) {
            setBindingValue("dataList", ListPrependSingle.of(item));
        } else {
            List<ContentItem> list = new ArrayList<>();
            list.add(item);
            setBindingValue("dataList", list);
        }
    }

    private void updateUploadingState(int index, int state) {
        if (index < 0) return;
        // The lambda writes the new state into the row's publishInfo and returns that publishInfo
        // as the value for the state key.
        setBindingValue("dataList", UpdateSingle.of(index, KEY_UPLOADING_STATE, (ContentItem value) -> {
            value.publishInfo.state = state;
            return value.publishInfo;
        }));
    }

    private void updateUploadingProgress(int index) {
        if (index < 0) return;
        // Progress is read from the row's own publishInfo, not from the callback's info object.
        setBindingValue("dataList", UpdateSingle.of(index, KEY_UPLOADING_PROGRESS, (ContentItem value) -> value.publishInfo.currentProgress));
    }

    protected List<Integer> supportUploadingBizTypes() {
        //由子类来设置具体支持的类型
        return null;
    }
}
