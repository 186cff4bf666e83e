/*
 * Requests page pn of sample image strings from the API service, applying the shared RxSchedulers
 * transformer and subscribing on the IO scheduler.
 */
package com.gallavik.pin.module.edit.poster;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class SampleImageLoader {

    public Observable<List<String>> fetchSampleImages(int pn) {
        return ApiManager.getInstance().getApiService().getSampleImgList(pn)
                .compose(RxSchedulers.transformer())
                .subscribeOn(Schedulers.io());
    }
}
