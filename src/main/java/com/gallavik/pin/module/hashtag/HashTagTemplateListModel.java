/*
 * Pages templates for one hashtag from the API. Each page is run through the shared transformer,
 * fetched on the IO scheduler and delivered on the main thread. As a side effect, the hashtag
 * carried by the first template of any non-empty page is kept, so the view model can show hashtag
 * details it was not given.
 */
package com.gallavik.pin.module.hashtag;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.edit.poster.pojo.HashTag;
import com.gallavik.pin.module.edit.poster.pojo.Template;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

public class HashTagTemplateListModel extends ListPageModel<Template> {

    /**
     * Stays 0 until setHashTagId is called, so it must be set before the first page is fetched.
     */
    private long hashTagId;
    /**
     * Replaced by each non-empty page, so it holds the hashtag from the latest such page.
     */
    private HashTag hashTag;

    public void setHashTagId(long hashTagId) {
        this.hashTagId = hashTagId;
    }

    @Override
    protected Observable<ListData<Template>> fetchPage(int pageNum, int pageSize) {
        return ApiManager.getInstance().getApiService().getTemplateListByHashTag(hashTagId, pageNum, pageSize)
                .compose(RxSchedulers.transformer())
                .doOnNext(new Consumer<ListData<Template>>() {
                    @Override
                    public void accept(ListData<Template> templateListData) throws Exception {
                        saveHashTag(templateListData);
                    }

                    public void saveHashTag(ListData<Template> templateListData) throws Exception {
                        // A null or empty page leaves the earlier value unchanged.
                        if (templateListData != null && !CollectionUtil.isEmpty(templateListData.list)) {
                            hashTag = templateListData.list.get(0).hashTag;
                        }
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Returns null until a non-empty page has arrived.
     */
    HashTag getHashTag() {
        return hashTag;
    }
}
