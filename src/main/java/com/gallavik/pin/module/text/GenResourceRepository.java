/*
 * Requests generation of a resource for a URL through the shared API service, applying the common
 * HTTP transformer and subscribing on io; with no observeOn, results arrive off the main thread.
 */
package com.gallavik.pin.module.text;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.module.text.pojo.GenResourceResult;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class GenResourceRepository {
    public Observable<GenResourceResult> requestGenResource(String url) {
        return ApiManager
                .getInstance()
                .getApiService()
                .genResource(url)
                .compose(RxSchedulers.httpTransformer())
                .subscribeOn(Schedulers.io());
    }
}
