/*
 * Wraps the like call of the shared API service in an Observable that applies the common
 * RxSchedulers transformer and subscribes on the io scheduler. The request is sent only once a
 * caller subscribes.
 */
package com.gallavik.pin.common.api;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class LikeApi {
    public Observable<Response> requestLike(long templateId, int type, int categoryId) {
        return ApiManager.getInstance()
                .getApiService()
                .like(templateId, type, categoryId)
                .compose(RxSchedulers.transformer())
                .subscribeOn(Schedulers.io());
    }

}
