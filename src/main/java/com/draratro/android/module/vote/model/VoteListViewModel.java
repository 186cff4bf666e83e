/*
 * Loads pages of the vote list from the API service. Each request sends the page number, a page
 * size that depends on the list type, the running response count and the list type. Requests run
 * on the io scheduler and results arrive on the main thread.
 */
package com.draratro.android.module.vote.model;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.slidelist.SlideListModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class VoteListViewModel extends SlideListModel<VoteContentItem> {
    /**
     * Static, so one count is shared by every instance and subclass; it starts at 0 and rises by
     * one per emitted page.
     */
    protected static int requestCount = 0;

    public VoteListViewModel() {
        super();
        listName = "vote_list";
    }

    // Lists other than the vote list only load a small page
    protected int resolvePageSize(String listType, int pageSize) {
        // For example, a list type other than vote_list gets 5, while null or "VOTE_LIST" keeps
        // the caller's pageSize.
        return listType != null && !listType.equalsIgnoreCase("vote_list") ? 5 : pageSize;
    }

    @Override
    protected Observable<ListData<VoteContentItem>> fetchPage(int page, int pageSize) {
        String listType = getListType();
        return ApiManager.getInstance().getApiService()
                .getVoteList(page, resolvePageSize(listType, pageSize), requestCount, listType)
                .compose(RxSchedulers.transformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(VoteListViewModel::incrementRequestCount);
    }

    private static void incrementRequestCount(ListData listData) throws Exception {
        requestCount++;
    }
}
