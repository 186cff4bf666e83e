/*
 * Fetches one page of content search results for the current keyword from the API, subscribing on
 * the IO scheduler. When the fetched page is the start page, its items are passed to
 * ArticleContentItem.postPreloadArticle before subscribers see them.
 */
package com.draratro.android.search.result.content;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.search.result.KeywordPageModel;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class ContentSearchModel extends KeywordPageModel<ContentItem> {
    @Override
    protected Observable<ListData<ContentItem>> fetchPage(int page, int pageSize) {
        return ApiManager.getInstance().getApiService()
                .getContentSearchList(page, pageSize, keyword)
                .compose(RxSchedulers.transformer())
                .subscribeOn(Schedulers.io())
                .doOnNext(data -> preloadArticles(page, data));
    }

    /**
     * Runs inside doOnNext, so any exception thrown here turns into an error on the page stream.
     * Only the start page preloads; later load-more pages skip it.
     */
    private void preloadArticles(int page, ListData data) throws Exception {
        if (page == getStartPage()) {
            ArticleContentItem.postPreloadArticle(data.list);
        }
    }
}
