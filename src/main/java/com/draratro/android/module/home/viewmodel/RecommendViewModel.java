/*
 * Supplies the home recommend list: it reuses a cached HomeArticlePageModel when one exists, shows
 * preloaded items through initPageData or falls back to a refresh, and reports a rec_init stat
 * event saying whether the preload was hit. It remembers the first article of the shown data so
 * isFirstArticle can single it out. On refresh, load-more or error it replaces placeholder rows
 * with real data or an error row. It posts ChangeHomeTabIconEvent as the list scrolls past a
 * page-based threshold and after each refresh. model() must run before updateHomeIcon does
 * anything, since only model() assigns mModel.
 */
package com.draratro.android.module.home.viewmodel;

import android.app.Application;
import android.os.SystemClock;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.event.ChangeHomeTabIconEvent;
import com.draratro.android.module.home.model.HomeArticlePageModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.ContentPlaceHolderItem;
import com.draratro.android.slidelist.ListModelCache;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.lib.base.ListPageModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RecommendViewModel extends ContentListViewModel<ContentItem> {

    public static final String KEY_HEAD_TAG_LIST = "key_head_tag_list";
    public static final String VM_EVENT_SCROLL = "VM_EVENT_SCROLL";
    private static final int SHOW_UP_ICON_MIN_PAGE_COUNT = 2;
    HomeArticlePageModel mModel;
    private boolean isShowingNormalIcon;// 标识是否正在显示普通图标
    /**
     * First ArticleContentItem of the data taken from the preload or from a refresh that replaced
     * placeholders; null until one is found.
     */
    private ArticleContentItem mFirstArticleContentItem;

    public RecommendViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        if (mModel == null) {
            // In this app "recommend" also names the template list model of the home tab, which is
            // not taken over here.
            ListPageModel cached = ListModelCache.getInstance().getModel("recommend");
            // A cached model of any other type is ignored and a fresh HomeArticlePageModel is
            // built, so mModel is never null after this block.
            mModel = cached instanceof HomeArticlePageModel ? (HomeArticlePageModel) cached : null;
            if (mModel == null) {
                mModel = new HomeArticlePageModel();
            }
        }
        return mModel;
    }

    public void updateHomeIcon(int adapterPosition) {
        if (mModel == null) {
            return;
        }
        // The threshold grows with the loaded page count: with getCurrentPage() at 3, positions 6
        // and up post icon 1 on every call. Lower positions post icon 0 only once per switch back,
        // guarded by isShowingNormalIcon.
        if (adapterPosition >= SHOW_UP_ICON_MIN_PAGE_COUNT * mModel.getCurrentPage()) {
            isShowingNormalIcon = false;
            EventBus.getDefault().post(new ChangeHomeTabIconEvent(1));
        } else {
            if (isShowingNormalIcon) {
                return;
            }
            isShowingNormalIcon = true;
            EventBus.getDefault().post(new ChangeHomeTabIconEvent(0));
        }
    }

    /**
     * 根据是否使用已经加载好的数据进行界面初始化
     */
    public void initPageData() {
        // Calling model() first also makes sure mModel is set for the mModel reads further down.
        List<ContentItem> contentItems = ((HomeArticlePageModel) model()).takeContentItems();
        boolean preloadMiss = CollectionUtil.isEmpty(contentItems);
        if (!preloadMiss) {
            setValue("dataList", contentItems);
            mFirstArticleContentItem = findFirstArticleContentItem(contentItems);
        }
        // On a hit ts is the model's own load duration; on a miss it is elapsedRealtime minus the
        // model's last request time.
        StatUtil.newEvent(pageName(), "rec_init").put("preload_hit", preloadMiss ? 0 : 1).put("ts", preloadMiss?SystemClock.elapsedRealtime()-mModel.getLastRequestTime():mModel.getLoadDuration()).commit();

        List<HashTagInfo> tagList = mModel.getHashTags();
        if (!CollectionUtil.isEmpty(tagList)) {
            setValue(KEY_HEAD_TAG_LIST, tagList);
        }
        // The refresh runs after the tag list is set, so cached tags still show when items must be
        // fetched again.
        if (preloadMiss) {
            refresh();
        }
    }

    @Override
    public List<ContentItem> getDefaultContentItemList() {
        List<ContentItem> list = new ArrayList<>();
        // Ten fresh ContentPlaceHolderItem rows, with a new list built on every call.
        for (int i = 0; i < 10; i++) {
            list.add(new ContentPlaceHolderItem());
        }
        return list;
    }

    @Override
    public boolean isFirstArticle(ArticleContentItem item) {
        if (item != null && mFirstArticleContentItem != null) {
            // Matches by identity first, then by postId(), so another object for the same post
            // still counts as the first article.
            return mFirstArticleContentItem == item || (mFirstArticleContentItem.postId() == item.postId());
        }
        return false;
    }

    private ArticleContentItem findFirstArticleContentItem(List<ContentItem> list) {
        return (ArticleContentItem) CollectionUtil.find(list, contentItem -> contentItem instanceof ArticleContentItem);
    }

    @Override
    protected void onRefreshList(List<ContentItem> list) {
        // The first article is recorded only while placeholders are shown, and before super
        // replaces the list.
        if (isPlaceHolder() && !CollectionUtil.isEmpty(list)) {
            mFirstArticleContentItem = findFirstArticleContentItem(list);
        }
        super.onRefreshList(list);

        AppLogger.log("SmartRefreshComponent state = " + getBindingValue("dataLoadingState"));
        // Every refresh posts icon 0, whatever the scroll position.
        EventBus.getDefault().post(new ChangeHomeTabIconEvent(0));
    }

    @Override
    protected void onLoadMoreList(List<ContentItem> list) {
        AppLogger.log("SmartRefreshComponent state = " + getBindingValue("dataLoadingState"));
        // While placeholders are shown, the loaded items replace the whole list instead of being
        // appended after the placeholder rows.
        if (isPlaceHolder() && !CollectionUtil.isEmpty(list)) {
            setBindingValue("dataList", list);
        } else {
            super.onLoadMoreList(list);
        }
    }

    @Override
    protected void onThrowableOccur(Throwable throwable) {
        super.onThrowableOccur(throwable);
        if (isPlaceHolder()) {
            // On failure with placeholders shown, only row 0 gets itemType 2 and is pushed as a
            // single-item update at index 0. The other rows are left as they are.
            ContentItem item = getData(0);
            item.itemType = 2;
            setBindingValue("dataList", UpdateSingle.of(0,item));
        }
    }

    @Override
    public String pageName() {
        // Also used as the page name of the rec_init stat event sent by initPageData.
        return "home_list";
    }
}
