/*
 * Pages through the tags of one category, fetched from the server for a list screen, with
 * ListPageModel driving the paging and calling fetchPage for each page.
 */
package com.draratro.android.edit.tag;

import com.draratro.android.edit.pojo.CategoryTagInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 动态话题标签列表页数据模型
 */

public class CategoryTagListModel extends ListPageModel<CategoryTagInfo> {

    private long categoryId;

    public CategoryTagListModel(long categoryId) {
        this.categoryId = categoryId;
        this.currentPage = startPage + 1;
    }

    /**
     * Requests the page for the stored category, unwraps the response to ListData with
     * RxSchedulers.unwrapData, makes the call on an io thread and delivers it on the main thread.
     */
    @Override
    protected Observable<ListData<CategoryTagInfo>> fetchPage(int page, int pageSize) {
        return ApiManager.getInstance()
                         .getApiService()
                         .getTagList(categoryId, page, pageSize)
                         .compose(RxSchedulers.unwrapData())
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread());
    }
}
