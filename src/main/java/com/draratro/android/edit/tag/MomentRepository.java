/*
 * Wraps two server calls for moments: fetching decoration data, which is also cached in shared
 * preferences, and liking or unliking a moment. Both return observables subscribed on an io thread
 * that deliver on the main thread.
 */
package com.draratro.android.edit.tag;

import com.google.gson.Gson;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * 动态数据仓库
 */
public class MomentRepository {

    private Gson gson = new Gson();

    /**
     * Each emitted map is saved as JSON under key_decorate by doOnNext, which sits before
     * observeOn, so the write happens before delivery moves to the main thread; a failed call
     * saves nothing.
     */
    public Observable<Map<String, Object>> getMomentDecorate() {
        return ApiManager.getInstance()
                         .getApiService()
                         .getMomentDecorate()
                         .compose(RxSchedulers.unwrapData())
                         .doOnNext(
                                 new Consumer<Map>() {
                                     @Override
                                     public void accept(Map decorateInfo) throws Exception {
                                         saveDecorate(decorateInfo);
                                     }
                                 })
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread());
    }

    private void saveDecorate(Map decorateInfo) throws Exception {
        SpUtils.putString(AppContext.getContext(), "key_decorate",
                          gson.toJson(decorateInfo));
    }


    /**
     * 喜欢一条动态
     *
     * @param momentId 动态 id
     * @param isLike   是否喜欢
     */
    public Observable likeMoment(long momentId, boolean isLike) {
        // Sends 1 to like and -1 to unlike; the response goes through RxSchedulers.checkResponse
        // rather than unwrapData, and the returned Observable is untyped.
        return ApiManager.getInstance()
                         .getApiService()
                         .likeMoment(momentId, isLike ? 1 : -1)
                         .compose(RxSchedulers.checkResponse())
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread());
    }


}
