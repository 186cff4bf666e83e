/*
 * Pages the followed-users content feed with a time cursor. The first page sends 0, and each later
 * page sends the createTime of the last item in the previous response.
 */
package com.draratro.android.follow.feed;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.pojo.ContentItem;
import com.gallavik.pin.lib.base.ListPageModel;

import io.reactivex.Observable;

public class FollowFeedModel extends ListPageModel<ContentItem> {

    /**
     * Updated after each fetched page; an empty page leaves it unchanged, so the next request
     * repeats the same cursor.
     */
    private long lastCreateTime;

    @Override
    protected Observable<ListData<ContentItem>> fetchPage(int page, int pageSize) {
        long tm = 0;
        // Example: if page 1 ends with an item whose createTime is 1000, the request for page 2
        // passes tm = 1000 together with the page number.
        if (page != getStartPage()) {
            tm = lastCreateTime;
        }

        return ApiManager.getInstance().getApiService()
                .getFollowContentList(page, pageSize, tm)
                .compose(RxSchedulers.applySchedulers())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext(this::checkHasMore);
    }

    private void checkHasMore(ListData<ContentItem> result) throws Exception {
        final ContentItem last = CollectionUtil.getLast(result.list);
        if (last != null) {
            lastCreateTime = last.createTime();
        }
    }

}
