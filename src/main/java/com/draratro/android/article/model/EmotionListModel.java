/*
 * Pages through the emotion list of one owner, fetching each page from the API with the owner id;
 * paging state and page size live in ListPageModel.
 */
package com.draratro.android.article.model;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.pojo.EmotionInfo;
import com.gallavik.pin.lib.base.ListPageModel;

import io.reactivex.Observable;

public class EmotionListModel extends ListPageModel<EmotionInfo>
{
    private long ownerId;

    public EmotionListModel(long ownerId)
    {
        this.ownerId = ownerId;

        pageSize = 20;
        // Paging starts one page after startPage, with 20 items per page.
        currentPage = startPage + 1;
    }

    @Override
    protected Observable<ListData<EmotionInfo>> fetchPage(int page, int pageSize)
    {
        Observable<ListData<EmotionInfo>> ob = ApiManager.getInstance().getApiService()
                .getEmotionList(page, pageSize, ownerId)
                .compose(RxSchedulers.applySchedulers())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        return ob;
    }
}
