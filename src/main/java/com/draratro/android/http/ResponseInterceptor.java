package com.draratro.android.http;

import okhttp3.ResponseBody;

/**
 * Interceptor for the response from API server.
 */
public interface ResponseInterceptor {
    /**
     * Implementations receive both the raw body and the parsed Response.
     */
    void onIntercept(ResponseBody responseBody, Response response);
}
