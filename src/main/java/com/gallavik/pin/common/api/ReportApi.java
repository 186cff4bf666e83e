/*
 * Sends a report with a type code and free-form reason text through the shared API service. It
 * returns an Observable that subscribes on the io scheduler, and the long argument is passed
 * through as is.
 */
package com.gallavik.pin.common.api;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class ReportApi {
    public Observable<Response> requestReport(long defaultValue, int reportType, String reasonText) {
        return ApiManager.getInstance()
                .getApiService()
                .report(defaultValue, reportType, reasonText)
                .compose(RxSchedulers.transformer())
                .subscribeOn(Schedulers.io());
    }
}
