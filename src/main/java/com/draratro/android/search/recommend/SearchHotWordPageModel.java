/*
 * Loads the hot-search screen as a single page. fetchPage calls the hot-search API, unwraps the
 * response and builds a one-page ListData of hot words. As a side effect it stores the hot-tag
 * list, which getHotTags returns. That list is null until the first page has been built.
 */
package com.draratro.android.search.recommend;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.pojo.HotSearch;
import com.draratro.android.pojo.SearchHotWord;
import com.gallavik.pin.lib.base.ListPageModel;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SearchHotWordPageModel extends ListPageModel<SearchHotWord> {

    private List<HashTagInfo> hotTags;

    @Override
    protected Observable<ListData<SearchHotWord>> fetchPage(int page, int count) {
        // Each call asks for the whole hot-search list, whatever page and count are.
        return ApiManager.getInstance().getApiService().getHotSearch()
                .compose(RxSchedulers.unwrapResponse())
                .map(this::buildPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private ListData<SearchHotWord> buildPage(HotSearch hotSearch) throws Exception {
        ListData<SearchHotWord> listData = new ListData<>();
        listData.list = hotSearch.hotSearchList;
        listData.header = new ListData.Header();
        // hasMore false stops paging after this page, and total equals the list size; for example,
        // 10 hot words give a total of 10.
        listData.header.hasMore = false;
        listData.header.total = CollectionUtil.size(listData.list);

        // save tags
        this.hotTags = hotSearch.hotTagList;

        return listData;
    }

    public List<HashTagInfo> getHotTags() {
        return hotTags;
    }
}
