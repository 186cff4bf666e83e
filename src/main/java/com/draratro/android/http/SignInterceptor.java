/*
 * Adds the common parameters, an optional signature and several tracking headers to each outgoing
 * OkHttp request. It also reports each call's start, failure or response to HttpStatManager under
 * a fresh UUID. Where the parameters go depends on the request: they become headers for a JSON
 * POST, extra form fields for a form POST or an empty POST, and query parameters for other
 * methods. The signature covers the common parameters plus the original request's own form fields
 * or query parameters, joined into one sorted string and signed by SecurityGuardHelper.
 */
package com.draratro.android.http;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.weltezo.android.manager.AppKeys;
import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.util.NetworkUtil;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.res.ResManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Intercept request to add signature
 */
public class SignInterceptor implements Interceptor {
    /**
     * Fixed at construction; when false, no qr-signature header is added.
     */
    private boolean signEnabled;

    public SignInterceptor(boolean signEnabled) {
        this.signEnabled = signEnabled;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String requestId = UUID.randomUUID().toString();
        // Tracking is on unless the request carries an ignore_stat header with a non-empty value.
        boolean isStat = TextUtils.isEmpty(request.header("ignore_stat"));
        if (isStat) {
            HttpStatManager.getInstance().trackRequestStart(requestId, request.url().url());
        }

        final HttpUrl.Builder urlBuilder = request.url().newBuilder()
                .scheme(request.url().scheme())
                .host(request.url().host());

        // A sorted TreeMap, so the parameters are added in key order.
        Map<String, String> params = CommonParams.buildParams();
        removeEmptyValues(params);
        Set<String> keys = params.keySet();
        Iterator<String> iterator = keys.iterator();
        Request.Builder requestBuilder = null;
        if (request.method().equals("POST")) {
            // A JSON POST body stays unchanged, and each parameter becomes a request header
            // instead.
            if (request.body() instanceof JsonBody) {
                requestBuilder = request.newBuilder();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.get(key);
                    if (isNull(value)) {
                        continue;
                    }
                    requestBuilder.header(key, value);
                }
            } else if (request.body() instanceof FormBody) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder(Charset.forName("UTF-8"));
                FormBody oldFormBody = (FormBody) request.body();
                // Copies the existing fields in their encoded form so they are not encoded a
                // second time, then appends the common parameters.
                for (int i = 0; i < oldFormBody.size(); i++) {
                    formBodyBuilder.addEncoded(oldFormBody.encodedName(i), oldFormBody.encodedValue(i));
                }
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.get(key);
                    if (isNull(value)) {
                        continue;
                    }
                    formBodyBuilder.add(key, value);
                }
                FormBody newFormBody = formBodyBuilder.build();
                requestBuilder = request.newBuilder().post(newFormBody);
            } else if (request.body().contentLength() == 0) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder(Charset.forName("UTF-8"));
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.get(key);
                    if (isNull(value)) {
                        continue;
                    }
                    formBodyBuilder.add(key, value);
                }
                FormBody newFormBody = formBodyBuilder.build();
                requestBuilder = request.newBuilder().post(newFormBody);
            }
        } else {
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.get(key);
                if (isNull(value)) {
                    continue;
                }
                urlBuilder.addQueryParameter(key, value);
            }
        }
        // Reached for non-POST requests, whose URL now carries the query parameters. It is also
        // reached for POST bodies that match none of the cases above; these keep their body and
        // URL, and no parameters are added.
        if (requestBuilder == null) {
            requestBuilder = request.newBuilder().method(request.method(), request.body())
                    .url(urlBuilder.build());
        }
        // String.valueOf below turns a null snapshot ID into the header text "null".
        String snapshotId = ResManager.getInstance().getSnapshotId();
        if (signEnabled) {
            // Passes the request as it was received, so the signature covers the original fields
            // or query, not the ones just added. For example, common {a=1} with query {b=2} signs
            // "a=1b=2".
            String signature = sign(params, request);
            requestBuilder.header("qr-signature", signature);
        }
        request = requestBuilder.header("qr-network-type", NetworkUtil.getNetworkType(AppContext.getContext()))
                .header("qr-request-id", requestId)
                .header("ucic-config-v", String.valueOf(snapshotId))
                .build();
        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (Throwable t) {
            if (isStat) {
                HttpStatManager.getInstance().trackRequestError(requestId, t);
            }
            // The stat manager records the failure, and the same throwable is rethrown to the
            // caller.
            throw t;
        }
        if (isStat) {
            HttpStatManager.getInstance().trackResponse(requestId, response);
        }
        return response;
    }

    private Map<String, String> getRequestParams(Request request) {
        if (request.method().equals("POST")) {
            if (request.body() instanceof FormBody) {
                FormBody body = (FormBody) request.body();
                return getFormParams(body);
            } else {
                // POST bodies other than form bodies add nothing beyond the common parameters to
                // the signed string.
                return Collections.emptyMap();
            }
        } else {
            return getHeaderParams(request.url());
        }
    }

    private Map<String, String> getHeaderParams(HttpUrl url) {
        Map<String, String> specificParams = new ArrayMap<>();
        int size = url.querySize();
        for (int i = 0; i < size; i++) {
            String name = url.queryParameterName(i);
            String value = url.queryParameterValue(i);
            // Pairs with a null name or value are skipped. A query parameter written without a
            // value, such as "?flag", has a null value and is therefore left out of the signature.
            if (isNull(name) || isNull(value)) {
                continue;
            }
            specificParams.put(name, value);
        }
        AppLogger.log("getSpecificParams = " + specificParams);
        return specificParams;
    }

    private Map<String, String> getFormParams(FormBody body) {
        Map<String, String> specificParams = new ArrayMap<>();
        int size = body.size();
        for (int i = 0; i < size; i++) {
            String name = body.name(i);
            String value = body.value(i);
            if (isNull(name) || isNull(value)) {
                continue;
            }
            specificParams.put(name, value);
        }
        AppLogger.log("getSpecificParams = " + specificParams);
        return specificParams;
    }

    private String sign(Map<String, String> commonParams, Request request) {
        TreeMap<String, String> map = new TreeMap<>(commonParams);
        // A request parameter overwrites a common parameter with the same name.
        map.putAll(getRequestParams(request));
        String params = CommonParams.toQueryString(map);
        String signature = SecurityGuardHelper.getInstance().sign(params);
        AppLogger.log("appid=%s, commonParams=%s", AppKeys.APP_KEY, commonParams);
        AppLogger.log("appid=%s, signature=%s, params=%s", AppKeys.APP_KEY, signature, params);
        return signature;
    }

    /**
     * 将commonParams中值为null的字段去掉
     */
    private void removeEmptyValues(Map<String, String> commonParams) {
        // Only null values are removed, and empty strings stay. Removal goes through the key-set
        // iterator, which allows entries to be deleted while looping.
        for(Iterator<String> iterator = commonParams.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = commonParams.get(key);
            if (isNull(value)) {
                iterator.remove();
            }
        }
    }

    private static boolean isNull(CharSequence str) {
        return str == null;
    }
}
