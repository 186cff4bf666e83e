/*
 * Requests the template emotion list from the API service, passes it through the shared
 * RxSchedulers transformer, subscribes on the IO scheduler and delivers results on the Android
 * main thread.
 */
package com.gallavik.pin.module.edit.poster.template;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.module.edit.poster.pojo.Emotion;

import io.reactivex.Observable;

import java.util.List;

public class EmotionRepository {

    public Observable<List<Emotion>> fetchTemplateEmotions() {
        return ApiManager.getInstance().getApiService().getTemplateEmotionList()
                .compose(RxSchedulers.transformer())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

}
