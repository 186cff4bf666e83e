/*
 * Holds a JSON request body for OkHttp. The string is encoded to UTF-8 once, when the body is
 * built. The same bytes then give both the declared length and what is written, so the body can be
 * written more than once.
 */
package com.draratro.android.http;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A request body holding a JSON string (application/json; charset=utf-8).
 */
public class JsonBody extends RequestBody {
    public static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final byte[] bytes;

    private JsonBody(String json) {
        // A null string gives an empty body of length 0.
        this.bytes = (json == null ? "" : json).getBytes(UTF_8);
    }

    public static JsonBody create(String json) {
        return new JsonBody(json);
    }

    @Override
    public MediaType contentType() {
        return MEDIA_TYPE;
    }

    @Override
    public long contentLength() {
        return bytes.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(bytes);
    }
}
