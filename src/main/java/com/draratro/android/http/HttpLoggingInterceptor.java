/*
 * Logs each OkHttp request and response at one of four levels, writing lines through a pluggable
 * Logger. Each line is tagged with a process-wide sequence number so the lines of one call can be
 * matched. Detailed logging runs only in debug builds; every request still gets a one-line
 * AppLogger entry, and calls to the log-upload path pass through without detailed logging. At BODY
 * level the request body is copied into a separate buffer, and the response body is fully buffered
 * and read through a clone, so the caller still receives the whole body. A text-or-binary check on
 * a small sample decides whether a body is printed.
 */
package com.draratro.android.http;

import android.util.Log;

import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okhttp3.internal.platform.Platform;

import okio.Buffer;
import okio.BufferedSource;

/**
 * An OkHttp interceptor which logs request and response information.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        /** No logs. */
        NONE,
        /** Logs request and response lines. */
        BASIC,
        /** Logs request and response lines and their respective headers. */
        HEADERS,
        /** Logs request and response lines and their respective headers and bodies (if present). */
        BODY
    }

    public interface Logger {
        void log(String message);

        /**
         * Writes at INFO level through OkHttp's platform logger.
         */
        Logger DEFAULT = new Logger() {
            @Override
            public void log(String message) {
                Platform.get().log(Log.INFO, message, null);
            }
        };
    }

    public HttpLoggingInterceptor() {
        this(Logger.DEFAULT);
    }

    public HttpLoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    private final Logger logger;

    /**
     * Declared volatile so a setLevel call from another thread is seen by the next request.
     * intercept reads it once into a local, so one request is logged at one level from start to
     * end.
     */
    private volatile Level level = Level.NONE;

    /** Change the level at which this interceptor logs. */
    public HttpLoggingInterceptor setLevel(Level level) {
        if (level == null) throw new NullPointerException("level == null. Use Level.NONE instead.");
        this.level = level;
        return this;
    }

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Shared by all instances and guarded by the class lock in intercept. Ids start at 0 and serve
     * only to match the lines of one call.
     */
    private static int requestCounter = 0;

    @Override
    public Response intercept(Chain chain) throws IOException {
        int requestId;
        synchronized (HttpLoggingInterceptor.class) {
            requestId = requestCounter++;
        }
        StringBuilder requestLog = new StringBuilder();
        Level level = this.level;
        // Measures only the chain.request() call, not any network time.
        long raw_start = System.nanoTime();
        Request request = chain.request();
        long raw_cost = System.nanoTime() - raw_start;
        requestLog.append("Request Time: " +raw_cost+ "\n");
        AppLogger.log("Http Request: " + request);
        // Release builds, any URL containing "/log/v1/add" and Level.NONE all skip detailed
        // logging and proceed directly.
        if (!AppContext.isDebug() || request.url().toString().contains("/log/v1/add") || level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean logBody = level == Level.BODY;
        boolean logHeaders = logBody || level == Level.HEADERS;
        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;
        Connection connection = chain.connection();
        String requestStartMessage =
                (requestId + " --> ")
                        + request.method()
                        + ' '
                        + request.url()
                        + (connection != null ? " " + connection.protocol() : "");
        // At BASIC level the body size goes on the start line; at higher levels it is logged on
        // its own line below. An unknown length is -1 and shows as "(-1-byte body)".
        if (!logHeaders && hasRequestBody) {
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }
        logger.log(requestStartMessage);
        requestLog.append(requestStartMessage + "\n");
        if (logHeaders) {
            if (hasRequestBody) {
                if (requestBody.contentType() != null) {
                    requestStartMessage = requestId + " Content-Type: " + requestBody.contentType();
                    logger.log(requestStartMessage);
                    requestLog.append(requestStartMessage + "\n");
                }
                if (requestBody.contentLength() != -1) {
                    requestStartMessage = requestId + " Content-Length: " + requestBody.contentLength();
                    logger.log(requestStartMessage);
                    requestLog.append(requestStartMessage + "\n");
                }
            }
            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    logger.log(requestId + " " + name + ": " + headers.value(i));
                }
            }
            // The body is printed only at BODY level, only when a body exists, and only when
            // Content-Encoding is absent or identity.
            if (!logBody || !hasRequestBody) {
                logger.log(requestId + " --> END " + request.method());
            } else if (isEncoded(request.headers())) {
                logger.log(requestId + " --> END " + request.method() + " (encoded body omitted)");
            } else {
                Buffer buffer = new Buffer();
                // writeTo serialises the body into a separate buffer, and the RequestBody object
                // itself is what proceeds down the chain.
                requestBody.writeTo(buffer);

                Charset charset = UTF8_CHARSET;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    // Falls back to UTF-8 when the content type names no charset.
                    charset = contentType.charset(UTF8_CHARSET);
                }

                logger.log("");
                if (isPlainText(buffer)) {
                    requestStartMessage =
                            "--> END "
                                    + request.method()
                                    + " ("
                                    + requestBody.contentLength()
                                    + "-byte body)";
                    logger.log(requestId + " " + buffer.readString(charset));
                    logger.log(requestId + " " + requestStartMessage);
                    requestLog.append(requestStartMessage + "\n");

                } else {
                    requestStartMessage = requestId + " --> END " + request.method()
                            + " (binary "
                            + requestBody.contentLength()
                            + "-byte body omitted)";
                    logger.log(requestStartMessage);
                    requestLog.append(requestStartMessage + "\n");
                }
            }
        }

        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
            // The response was served wholly from the HTTP cache: there is a cache response but no
            // network response.
            if (response.cacheResponse() != null && response.networkResponse() == null) {
                logger.log("The request hit cache!");
            }
        } catch (Exception e) {
            logger.log(requestId + " <-- HTTP FAILED: " + e);
            // Logs the failure and rethrows, so the caller sees the original exception.
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        // A value of -1 means the length is unknown, and it prints as "unknown-length".
        long contentLength = responseBody.contentLength();
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
        // For example, a 200 OK that takes 35 ms with a 120-byte body logs "<-- 200 OK (35ms,
        // 120-byte body)" at BASIC level. At HEADERS or BODY level the size part is left out.
        requestStartMessage = "<-- "
                + response.code()
                + (response.message().isEmpty() ? "" : ' ' + response.message())
                + " ("
                + tookMs
                + "ms"
                + (!logHeaders ? (", " + bodySize + " body") : "")
                + ')';
        logger.log(requestId + " " + requestStartMessage);
        requestLog.append("Request totalTime: " + tookMs + "\n");
        requestLog.append(requestStartMessage + "\n");

        if (logHeaders) {
            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                logger.log(requestId + " " + headers.name(i) + ": " + headers.value(i));
                requestLog.append(headers.name(i) + ": " + headers.value(i) + "\n");
            }

            // HttpHeaders.hasBody is false for responses that carry no body by protocol, such as
            // replies to HEAD.
            if (!logBody || !HttpHeaders.hasBody(response)) {
                logger.log(requestId + " <-- END HTTP");
                requestLog.append("<-- END HTTP\n");

            } else if (isEncoded(response.headers())) {
                logger.log(requestId + " <-- END HTTP (encoded body omitted)");
                requestLog.append("<-- END HTTP (encoded body omitted)" + "\n");
            } else {
                responseBody.byteStream();
                BufferedSource source = responseBody.source();
                source.request(Long.MAX_VALUE); // Buffer the entire body.
                // The source's own buffer now holds the whole body. It is read only through a
                // clone below, so the body returned to the caller keeps every byte.
                Buffer buffer = source.buffer();

                Charset charset = UTF8_CHARSET;
                MediaType contentType = responseBody.contentType();
                if (contentType != null) {
                    charset = contentType.charset(UTF8_CHARSET);
                }

                // A binary body ends logging early, and the same response is returned unchanged.
                if (!isPlainText(buffer)) {
                    logger.log("");
                    requestStartMessage = requestId + " <-- END HTTP (binary "
                            + buffer.size()
                            + "-byte body omitted)";
                    logger.log(requestStartMessage);
                    requestLog.append(requestStartMessage + "\n");
                    return response;
                }

                // A declared length of 0 prints no body text, while an unknown length (-1) still
                // prints it.
                if (contentLength != 0) {
                    logger.log("");
                    logger.log(requestId + " " + buffer.clone().readString(charset));
                }
                requestStartMessage = requestId + " <-- END HTTP (" + buffer.size() + "-byte body)\n";
                logger.log(requestStartMessage);
                requestLog.append(requestStartMessage + "\n");
            }
        }

        return response;
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    static boolean isPlainText(Buffer buffer) {
        // Samples at most 64 bytes and reads at most 16 code points from them. For example,
        // "hello\n" passes because newline is a whitespace control, while a NUL byte is a control
        // but not whitespace, so it returns false.
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    private boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // Any encoding other than identity, such as gzip, counts as encoded, and its body is not
        // printed.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

}
