package com.draratro.android.dsbridge.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Headers;

/**
 * What the native side answers a page's call with, serialised to JSON: code 200 is success, msg
 * says why not, data carries the value.
 */
public class ResultForJs<T> {
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_FAILURE = -1;

    public int code;
    public String msg;
    public T data;

    public ResultForJs(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> ResultForJs<T> newSuccessInstance() {
        return new ResultForJs<>(CODE_SUCCESS, "", null);
    }

    public static <T> ResultForJs<T> newSuccessInstance(T data) {
        return new ResultForJs<>(CODE_SUCCESS, "", data);
    }

    public static <T> ResultForJs<T> newFailureInstance(String msg) {
        return new ResultForJs<>(CODE_FAILURE, msg, null);
    }

    public static <T> ResultForJs<T> newFailureInstance(int code, String msg) {
        return new ResultForJs<>(code, msg, null);
    }

    /**
     * An http answer passed through to the page: status code, body text and headers.
     */
    public static class HttpResponse {
        public int code;
        public String body;
        public Map<String, String> headers = new LinkedHashMap<>();

        public HttpResponse(int code, String body, Headers headers) {
            this.code = code;
            this.body = body;
            if (headers != null) {
                for (int i = 0; i < headers.size(); i++) {
                    this.headers.put(headers.name(i), headers.value(i));
                }
            }
        }
    }
}
