/*
 * Fetches the list of tag categories for the category id given at construction, unwrapping the
 * response with RxSchedulers.unwrapData, calling on an io thread and delivering on the main
 * thread; nothing is cached.
 */
package com.draratro.android.edit.tag;

import com.draratro.android.edit.pojo.HashTagCategoryInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * 动态话题标签列表相关
 */

public class TagCategoryRepository {

    private int categoryId;

    public TagCategoryRepository(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * 获取话题分类列表
     */
    public Observable<List<HashTagCategoryInfo>> getTagCategories() {
        return ApiManager.getInstance()
                         .getApiService()
                         .getTagCategoryList(categoryId)
                         .compose(RxSchedulers.unwrapData())
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread());
    }
}
