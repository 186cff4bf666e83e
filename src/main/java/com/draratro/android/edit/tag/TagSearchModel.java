/*
 * Runs paged tag searches for list screens: KeywordPageModel supplies the paging and the keyword
 * field, and fetchPage sends the current keyword with the page number and size, unwrapping the
 * response and delivering it on the main thread after an io-thread call.
 */
package com.draratro.android.edit.tag;

import com.draratro.android.edit.pojo.CategoryTagInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.search.result.KeywordPageModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 话题标签搜索
 */
public class TagSearchModel extends KeywordPageModel<CategoryTagInfo> {


    public TagSearchModel() {

    }

    @Override
    protected Observable<ListData<CategoryTagInfo>> fetchPage(int page, int pageSize) {
        return ApiManager.getInstance()
                         .getApiService()
                         .searchTagList(page, pageSize, keyword)
                         .compose(RxSchedulers.unwrapData())
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread());
    }

}
