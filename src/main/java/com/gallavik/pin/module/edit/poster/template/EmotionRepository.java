package com.gallavik.pin.module.edit.poster.template;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.module.edit.poster.pojo.Emotion;

import io.reactivex.e;

import java.util.List;

public class EmotionRepository {

    /**
     * Each call builds a new request from the shared API service; nothing is cached here.
     */
    public e<List<Emotion>> fetchTemplateEmotions() {
        return ApiManager.getInstance().getApiService().getTemplateEmotionList()
                .a(RxSchedulers.transformer())
                .b(io.reactivex.schedulers.a.b())
                .a(io.reactivex.a.b.a.a());
    }

}
