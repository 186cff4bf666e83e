package com.draratro.android.article.model;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.pojo.EmotionInfo;
import com.gallavik.pin.lib.base.ListPageModel;

import io.reactivex.e;

/**
 * Pages through the EmotionInfo list of one owner, 20 items per request.
 */
public class EmotionListModel extends ListPageModel<EmotionInfo>
{
    private long ownerId;

    public EmotionListModel(long ownerId)
    {
        this.ownerId = ownerId;

        pageSize = 20;
        // Paging starts one page past the base class's startPage.
        currentPage = startPage + 1;
    }

    @Override
    protected e<ListData<EmotionInfo>> fetchPage(int page, int pageSize)
    {
        e<ListData<EmotionInfo>> ob = ApiManager.getInstance().getApiService()
                .getEmotionList(page, pageSize, ownerId)
                .a(RxSchedulers.applySchedulers())
                .b(io.reactivex.schedulers.a.b())
                .a(io.reactivex.a.b.a.a());

        return ob;
    }
}
