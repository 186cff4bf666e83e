/*
 * Loads the whole discover page in one request: fetchPage ignores page and size, maps the response
 * to a single ListData with hasMore false, and keeps the full response so DiscoverViewModel can
 * read its ads, programs and scenes once the list arrives. The request is subscribed on the io
 * scheduler and results are observed on the main thread.
 */
package com.draratro.android.module.discover;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.module.discover.pojo.DiscoverData;
import com.draratro.android.module.discover.pojo.PGCData;
import com.gallavik.pin.lib.base.ListPageModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class DiscoverModel extends ListPageModel<PGCData> {
    private DiscoverData discoverData;

    @Override
    protected Observable<ListData<PGCData>> fetchPage(int page, int size) {
        return ApiManager.getInstance()
                .getApiService()
                .getDiscoverData()
                .compose(RxSchedulers.transformer())
                .<ListData<PGCData>>map(this::convertToListData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    // 发现页数据一次返回全部，没有更多页
    private ListData convertToListData(DiscoverData discoverData) throws Exception {
        ListData listData = new ListData();
        listData.header = new ListData.Header();
        listData.header.hasMore = false;
        listData.list = discoverData.contentList;
        listData.header.total = CollectionUtil.size(listData.list);
        // Stored in the map step, before the list reaches the ViewModel, so getDiscoverData holds
        // this response when onRefreshList reads it.
        this.discoverData = discoverData;
        return listData;
    }

    public DiscoverData getDiscoverData() {
        return discoverData;
    }
}
