package com.gallavik.pin.module.text;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.module.text.pojo.GenResourceResult;

import io.reactivex.e;
import io.reactivex.schedulers.a;

public class GenResourceRepository {
    /**
     * Request for url with the shared HTTP transformer applied. Callers subscribe and handle
     * errors.
     */
    public e<GenResourceResult> requestGenResource(String url) {
        return ApiManager
                .getInstance()
                .getApiService()
                .genResource(url)
                .a(RxSchedulers.httpTransformer())
                .b(a.b());
    }
}
