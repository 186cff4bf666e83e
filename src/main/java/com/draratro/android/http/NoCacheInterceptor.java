/*
 * An OkHttp interceptor used by both clients in HttpClientManager; it may rewrite the request
 * before passing it down the chain.
 */
package com.draratro.android.http;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求头 No-Cache 为 true 时，去掉该头并强制走网络
 */
public class NoCacheInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request request = chain.request();

        // Boolean.valueOf ignores case, so "TRUE" counts; a missing header gives null, which
        // yields false.
        boolean isNoCache = Boolean.valueOf(request.header("No-Cache"));

        if (isNoCache) {
            request = request.newBuilder().removeHeader("No-Cache")
                    .cacheControl(CacheControl.FORCE_NETWORK).build();
        }
        return chain.proceed(request);
    }
}
