/*
 * Samples HTTP requests and reports a start event and an end event for each sampled request
 * through StatUtil. trackRequestStart makes the sampling choice and stores a RequestRecord under
 * the request id. The record is closed by trackRequestError, by trackResponse for codes other than
 * 200, or, for a 200, by trackResult once the body has been parsed. For a 200 the body object is
 * mapped to the request id, so onIntercept can still find the id when the parsed Response carries
 * none. Both maps are ConcurrentHashMaps, so calls from different threads can share them.
 */
package com.draratro.android.http;

import android.os.SystemClock;
import android.text.TextUtils;

import com.au.utils.reflect.ReflectUtils;
import com.weltezo.android.polo.InitConfigData;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;

import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

public class HttpStatManager implements ResponseInterceptor {

    private static class Holder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization makes that creation happen once.
         */
        private static HttpStatManager instance = new HttpStatManager();
    }

    /**
     * Holds only sampled requests; each entry is removed once its end event is reported.
     */
    private final Map<String, RequestRecord> pendingRequests = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /**
     * Filled by trackResponse for 200 responses and drained by onIntercept, which removes each
     * entry it finds.
     */
    private final Map<ResponseBody, String> callToRequestId = new ConcurrentHashMap<>();

    public static HttpStatManager getInstance() {
        return Holder.instance;
    }

    private HttpStatManager() {}

    /**
     * 开始统计
     *
     * @param requestId 请求id
     * @param url       请求地址
     */
    public void trackRequestStart(String requestId, URL url) {
        if (TextUtils.isEmpty(requestId) || url == null) {
            return;
        }
        InitConfigData initConfigData = AppContext.getInitConfig();
        if (initConfigData == null) {
            return;
        }
        // 按 httpPerfFreq 采样
        final int freq = initConfigData.httpPerfFreq;
        // nextInt(freq) returns 0..freq-1, so a request is sampled with chance 1/freq: freq 100
        // samples about one request in 100, and freq 1 samples every request. A freq of 0 or less
        // makes nextInt throw IllegalArgumentException.
        if (random.nextInt(freq) == freq - 1) {
            RequestRecord record = new RequestRecord(requestId, url.toString(), url.getPath());
            pendingRequests.put(requestId, record);
            reportStart(record);
        } else {
            AppLogger.info("skip http stat, reqId:%s", requestId);
        }
    }

    public void trackRequestError(String requestId, Throwable ex) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        RequestRecord record = pendingRequests.get(requestId);
        if (record == null) {
            return;
        }
        // -39999 stands in the http_code field when the request failed without any HTTP status.
        record.httpCode = -39999;
        record.errorMessage = ex != null ? ex.toString() : "Unknown error";
        // elapsedRealtime is monotonic, so the duration is unaffected if the wall clock changes
        // during the request.
        record.durationMs = SystemClock.elapsedRealtime() - record.startTime;
        reportEnd(record);
        pendingRequests.remove(requestId);
    }

    public void trackResponse(String requestId, okhttp3.Response response) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        RequestRecord record = pendingRequests.get(requestId);
        if (record == null) {
            return;
        }
        record.httpCode = response.code();
        record.errorMessage = response.code() == 200 ? "" : response.message();
        record.durationMs = SystemClock.elapsedRealtime() - record.startTime;
        // A non-200 response is reported here. A 200 waits until its body is parsed so the end
        // event can carry the business code, and trackResult then recomputes the duration.
        if (response.code() != 200) {
            reportEnd(record);
            pendingRequests.remove(requestId);
        } else {
            ResponseBody call = response.body();
            callToRequestId.put(call, requestId);
        }
    }

    public void trackResult(String requestId, Response response) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        RequestRecord record = pendingRequests.get(requestId);
        if (record == null) {
            return;
        }
        record.durationMs = SystemClock.elapsedRealtime() - record.startTime;
        if (response != null) {
            record.bizRetCode = response.code;
            record.errorMessage = response.message;
        }
        reportEnd(record);
        pendingRequests.remove(requestId);
    }

    @Override
    public void onIntercept(ResponseBody call, Response response) {
        String requestId = response.requestId;
        String extId = null;
        try {
            // Removing the entry means each body is matched only once and leaves nothing behind in
            // the map.
            extId = callToRequestId.remove(call);
            // 未命中时，通过反射取出被包装的 delegate 再查一次
            if (TextUtils.isEmpty(extId)) {
                // When the body handed here wraps the one stored by trackResponse, the wrapped
                // body is read from its field named delegate and looked up instead.
                ResponseBody delegate = (ResponseBody) ReflectUtils.getFieldValue(call, new String[]{"delegate"});
                if (delegate != null) {
                    extId = callToRequestId.remove(delegate);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // The Response's own requestId wins, and extId is used only when that id is empty; for
        // example, requestId "" with extId "r1" reports under "r1".
        trackResult(TextUtils.isEmpty(requestId) && !TextUtils.isEmpty(extId) ? extId : requestId, response);
    }

    private void reportStart(RequestRecord record) {
        AppLogger.debug("stat http start, reqId:%s", record.requestId);
        StatUtil.newEvent("http_start")
                .addString("url", record.url)
                .addString("path", record.path)
                .addString("req_id", record.requestId)
                .commit();
    }

    private void reportEnd(RequestRecord record) {
        AppLogger.debug("stat http end, reqId:%s", record.requestId);
        StatUtil.newEvent("http_end")
                .addString("url", record.url)
                .addString("path", record.path)
                .addString("req_id", record.requestId)
                .addNumber("ts", record.durationMs)
                .addNumber("http_code", record.httpCode)
                .addString("http_err", record.errorMessage)
                .addNumber("biz_ret_code", record.bizRetCode)
                .commit();
    }

    private static class RequestRecord {
        public String requestId;
        public String path;
        public String url;
        public long startTime;
        public long durationMs;
        public int httpCode;
        public String errorMessage;
        public int bizRetCode;

        public RequestRecord(String requestId, String url, String path) {
            // Both codes start at -39999, so any code never filled in is reported as -39999.
            httpCode = -39999;
            bizRetCode = -39999;
            this.requestId = requestId;
            this.url = url;
            this.path = path;
            this.startTime = SystemClock.elapsedRealtime();
        }
    }

}
