/*
 * Fans one API response out to every registered interceptor, in no fixed order. The set is backed
 * by a ConcurrentHashMap, so registering during a dispatch does not throw, and registering an
 * equal interceptor twice keeps one entry.
 */
package com.draratro.android.http;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

/**
 * 复合拦截器
 */
public class CompositeResponseInterceptor implements ResponseInterceptor {
    private Set<ResponseInterceptor> interceptors = Collections.newSetFromMap(new ConcurrentHashMap<ResponseInterceptor, Boolean>());

    @Override
    public void onIntercept(ResponseBody responseBody, Response response) {
        for (ResponseInterceptor interceptor : interceptors) {
            interceptor.onIntercept(responseBody, response);
        }
    }

    public void register(ResponseInterceptor interceptor) {
        interceptors.add(interceptor);
    }
}
