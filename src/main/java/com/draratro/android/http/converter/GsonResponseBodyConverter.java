/*
 * Parses a Retrofit response body into T with a Gson TypeAdapter. When the result is the app's
 * Response type and an interceptor was given, it passes that result to the interceptor together
 * with the body it was read from.
 */
package com.draratro.android.http.converter;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseInterceptor;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;
    private ResponseInterceptor interceptor;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter, ResponseInterceptor interceptor) {
        this.gson = gson;
        this.adapter = adapter;
        this.interceptor = interceptor;
    }

    @Override
    public T convert(ResponseBody responseBody) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(responseBody.charStream());
        try {
            T result = adapter.read(jsonReader);
            // After the adapter reads one value, anything except the end of the document makes the
            // conversion fail, so trailing content is rejected.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }
            if (result instanceof Response && interceptor != null) {
                // The interceptor gets the body object exactly as Retrofit passed it, which may be
                // a wrapper around the body seen earlier in the OkHttp chain.
                interceptor.onIntercept(responseBody, (Response) result);
            }
            return result;
        } finally {
            // The body is closed in finally, so it is released on parse failure and after the
            // interceptor has run.
            responseBody.close();
        }
    }
}
