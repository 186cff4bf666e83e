/*
 * Fires a one-off content read request and only logs the outcome. fetchContent passes its four
 * arguments to the API service, applies the shared scheduler transformer, subscribes and observes
 * on the io scheduler, and hands the result to two Consumer callbacks. One logs the response, the
 * other logs the error's full stack trace. Nothing is returned or stored, so callers get no data
 * back, and the unkept subscription is what @SuppressLint("CheckResult") covers.
 */
package com.draratro.android.manager;

import android.annotation.SuppressLint;
import android.util.Log;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 内容相关业务
 */

public class ContentManager {

    private ContentManager() {

    }

    public static ContentManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static ContentManager INSTANCE = new ContentManager();
    }

    @SuppressLint("CheckResult")
    public void fetchContent(int type, long offset, long duration, float page) {
        ApiManager.getInstance().getApiService().readContent(type, offset, duration, page)
                .compose(RxSchedulers.applySchedulers())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The raw Consumer receives Object, so the value is cast to Response here;
                        // a value of another type would throw ClassCastException inside accept.
                        onSuccess((Response) o);
                    }

                    public void onSuccess(Response response) throws Exception {
                        AppLogger.log("success " + response);
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The error consumer gets the Throwable as Object and casts it back before
                        // logging.
                        onFailure((Throwable) o);
                    }

                    public void onFailure(Throwable t) throws Exception {
                        AppLogger.error("failure " + Log.getStackTraceString(t));

                    }

                });
    }

}
