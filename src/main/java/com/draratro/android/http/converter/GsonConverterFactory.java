/*
 * Retrofit converter factory that builds Gson-backed converters for request and response bodies.
 * Each response converter receives the static interceptor when it is created and keeps it.
 * setResponseInterceptor must therefore run before the first converter of a type is made, or that
 * converter keeps the earlier value, possibly null. The no-argument create uses a Gson whose
 * exclusion strategy applies only to serialization.
 */
package com.draratro.android.http.converter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.common.gson.ExcludeFieldStrategy;
import com.draratro.android.http.ResponseInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converter factory which uses Gson to read and write JSON.
 * <p>
 * <ul>
 *   <li>解析出的 Response 交给 ResponseInterceptor 处理</li>
 *   <li>按 TypeToken 缓存响应体 Converter</li>
 * </ul>
 * </p>
 */
public final class GsonConverterFactory  extends Converter.Factory {
    /**
     * Static, so one setting applies to every factory instance and to every converter created
     * afterwards.
     */
    private static ResponseInterceptor responseInterceptor;
    /**
     * TypeToken equality follows the Type, so repeated lookups for the same return type reuse one
     * converter. Two threads missing at once each build a converter, and the later put replaces
     * the earlier one.
     */
    private Map<TypeToken, Converter<ResponseBody, ?>> converterCache = new ConcurrentHashMap<>();

    public static void setResponseInterceptor( ResponseInterceptor responseInterceptor) {
        GsonConverterFactory.responseInterceptor = responseInterceptor;
    }

    public static GsonConverterFactory create() {
        // The strategy is added only for serialization, so request bodies skip the excluded fields
        // while parsed responses still fill them.
        return create(new GsonBuilder().addSerializationExclusionStrategy(ExcludeFieldStrategy.INSTANCE).create());
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    @SuppressWarnings("ConstantConditions") // Guarding public API nullability.
    public static GsonConverterFactory create(Gson gson) {
        if (gson == null) throw new NullPointerException("gson == null");
        return new GsonConverterFactory(gson);
    }

    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                 Retrofit retrofit) {
        TypeToken<?> token = TypeToken.get(type);
        Converter<ResponseBody, ?> converter = converterCache.get(token);
        if (converter == null) {
            TypeAdapter<?> adapter = gson.getAdapter(token);
            converter = new GsonResponseBodyConverter<>(gson, adapter, responseInterceptor);
            converterCache.put(token, converter);
        }
        return converter;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                               Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        // Request converters are not cached; each call builds a new one.
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

}
