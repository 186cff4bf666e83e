/*
 * Pages the recommended template feed, five items per request. On the first page, mapResponse
 * turns the response's columns into emotion tabs and queues their icons on a shared
 * CoverPreloader. It then keeps only the first column's template list as the page content. The
 * first page's list is also held in cachedTemplates until takeCachedTemplates hands it over once.
 */
package com.gallavik.pin.module.home.templatelist;

import android.text.TextUtils;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.CoverPreloader;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.slidelist.ListModelCache;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.edit.poster.pojo.EmotionTabData;
import com.gallavik.pin.module.edit.poster.pojo.RecommendFeedData;
import com.gallavik.pin.module.edit.poster.pojo.TemplateData;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecommendTemplateListModel extends ListPageModel<TemplateData> {

    /**
     * Shared by all instances and created lazily by the first page that builds tabs.
     */
    private static CoverPreloader preloader = null;

    private final com.au.pattern.collection.ObservableList<EmotionTabData> emotionTabs =
            new com.au.pattern.collection.ObservableList<>(new ArrayList<>());

    private List<TemplateData> cachedTemplates;

    public RecommendTemplateListModel() {
        super();
        this.pageSize = 5;
    }

    private static void ensureCacheCreated() {
        if (preloader == null) {
            preloader = new CoverPreloader(null);
        }
    }

    /**
     * Registers this class with the shared ListModelCache under the name recommend, only if that
     * name is not yet present.
     */
    public static void registerSlideList() {
        String name = "recommend";
        if (!ListModelCache.getInstance().contains(name)) {
            ListModelCache.getInstance()
                    .register(name, RecommendTemplateListModel.class, null);
        }
    }

    @Override
    protected Observable<ListData<TemplateData>> fetchPage(final int page, int pageSize) {
        // The mapping turns the feed response into a plain ListData, and the first page's list is
        // cached before results are delivered on the main thread.
        return ApiManager.getInstance()
                .getApiService()
                .getRecTemplateList(page, pageSize)
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> mapResponse(page, response))
                .compose(RxSchedulers.ioToMain())
                .subscribeOn(Schedulers.io())
                .doOnNext(data -> cacheFirstPage(page, data))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Response<ListData<TemplateData>> mapResponse(int page, Response<RecommendFeedData> response)
            throws Exception {
        // cache data for first page
        if (page == startPage && CollectionUtil.isEmpty((Collection) emotionTabs)
                && response.data.columnList != null) {
            ensureCacheCreated();
            List<EmotionTabData> items = new ArrayList<>();
            for (RecommendFeedData.Column c : response.data.columnList) {
                items.add(new EmotionTabData(c));
            }
            // Every normal icon URL is queued before any selection icon URL, and empty URLs are
            // skipped.
            for (EmotionTabData v : items) {
                if (!TextUtils.isEmpty(v.iconUrl)) {
                    preloader.enqueueUrl(v.iconUrl);
                }
            }
            for (EmotionTabData v : items) {
                if (!TextUtils.isEmpty(v.selectionIconUrl)) {
                    preloader.enqueueUrl(v.selectionIconUrl);
                }
            }
            // The tabs are added in a single addAll call after all of them are built.
            emotionTabs.addAll(items);
        }

        // Only the first column supplies list items, and code and message are copied over. With no
        // column or no templateList, for example an empty columnList, the page is an empty list
        // with no header.
        RecommendFeedData.Column tabRec = CollectionUtil.getFirst(response.data.columnList);

        Response<ListData<TemplateData>> newRes = new Response<>();
        newRes.code = response.code;
        newRes.message = response.message;
        newRes.data = new ListData<>();
        if (tabRec != null && tabRec.templateList != null) {
            newRes.data.header = tabRec.templateList.header;
            newRes.data.list = tabRec.templateList.list;
        } else {
            newRes.data.list = new ArrayList<>();
        }
        return newRes;
    }

    private void cacheFirstPage(int page, ListData<TemplateData> data) throws Exception {
        // Keeps the first start-page list it sees and does not overwrite it while that list is
        // still held.
        if (page == startPage && CollectionUtil.isEmpty(cachedTemplates)) {
            cachedTemplates = data.list;
        }
    }

    public com.au.pattern.collection.ObservableList<EmotionTabData> getEmotionTabs() {
        return emotionTabs;
    }

    public List<TemplateData> takeCachedTemplates() {
        // Hands the list over and clears the field, so a second call returns null until another
        // start-page fetch fills it again.
        List<TemplateData> temp = cachedTemplates;
        cachedTemplates = null;
        return temp;
    }
}
