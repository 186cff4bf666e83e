/*
 * Hands out Retrofit service proxies that all share the cached OkHttp client, an RxJava2 call
 * adapter and one Gson converter factory held for the whole process. Each proxy is created once
 * per interface class and is then reused from a concurrent map. The base URL comes from a system
 * property when one is set, and otherwise from the debug flag and the test-mode flag.
 */
package com.draratro.android.http;

import com.draratro.android.app.AppContext;
import com.draratro.android.http.converter.GsonConverterFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class ApiManager {
    /**
     * Keyed only by interface class. The base URL passed on the first call for a class is the one
     * kept, and later calls with another URL get the cached proxy.
     */
    private final static Map<Class<?>, Object> serviceCache = new ConcurrentHashMap<>();
    /**
     * Shared by every service built here; addResponseInterceptor sets its interceptor.
     */
    private final static GsonConverterFactory httpClient = GsonConverterFactory.create();
    private static ApiManager instance = null;
    private boolean testMode;

    public static ApiManager getInstance() {
        if (instance == null) {
            synchronized (ApiManager.class) {
                if (instance == null) {
                    instance = new ApiManager();
                }
            }
        }

        return instance;
    }

    private ApiManager() {
    }

    public void init() {

    }

    public void release() {

    }

    public APIService getApiService() {
        return createService(APIService.class, getBaseUrl());
    }

    public String getBaseUrl() {
        // The API setting (tuding.api.base_url, e.g. the replacement server) wins when it is set.
        String setting = System.getProperty("tuding.api.base_url");
        if (setting != null && !setting.isEmpty()) {
            return setting;
        }
        // Checks run in a fixed order: the property first, then a fixed host for non-debug builds,
        // then one of two debug hosts chosen by testMode.
        if (!AppContext.isDebug()) {
            return "https://api.example";
        }
        if (testMode) {
            return "http://gateway1.daily.example";
        }
        return "http://gateway.test.example";
    }

    public <T> T createService(Class<T> service, String baseUrl) {
        // Two threads that miss the cache at the same time each build a proxy, and the last put is
        // the one left in the map.
        T t = (T) serviceCache.get(service);
        if (t == null) {
            t = new Retrofit.Builder()
                    .client(HttpClientManager.getInstance().getCachedClient())
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(httpClient)
                    .build()
                    .create(service);
            serviceCache.put(service, t);
        }

        return t;
    }

    public void addResponseInterceptor(ResponseInterceptor interceptor) {
        httpClient.setResponseInterceptor(interceptor);
    }

    public boolean isTestMode() {
        return testMode;
    }

    public static <T> String joinWithComma(List<T> list) {
        StringBuilder sb = new StringBuilder();
        for (T object : list) {
            sb.append(object);
            sb.append(",");
        }
        if (sb.length() == 0) {
            return "";
        }
        // Drops the trailing comma. For example, [1, 2, 3] builds "1,2,3," and returns "1,2,3",
        // and an empty list returns "".
        return sb.substring(0, sb.length()-1);
    }
}
