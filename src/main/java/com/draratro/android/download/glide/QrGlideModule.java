/*
 * Glide setup that sends every GlideUrl load through one shared OkHttp client and rewrites image
 * URLs before fetching them. OssUrlLoader turns each image URL into a resized variant and hands it
 * to TimedStreamFetcher, which records rewritten-to-original in urlMapping while the fetch runs.
 * The client's network interceptor wraps each body in ProgressResponseBody and uses that map to
 * report progress to ProgressManager under the URL the caller asked for. applyOptions sets the
 * decode format, disk cache, cross-fade and a global listener that records outcomes for http
 * string models.
 */
package com.draratro.android.download.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.image.UserModelLoader.UserModelLoaderFactory;
import com.weltezo.android.userid.UserIdImage;
import com.weltezo.android.manager.oss.OssImageUrl;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.download.TimingEventListener;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.MediaTypeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@GlideModule
public class QrGlideModule extends AppGlideModule {
    /**
     * Glide's fetch threads write this map and OkHttp's threads read it, hence the concurrent map,
     * which rejects null keys and values. Two fetches of the same rewritten URL share one entry.
     * The first cleanup removes that entry for both, and from then on progress is keyed by the
     * rewritten URL.
     */
    private static final Map<String, String> urlMapping = new ConcurrentHashMap<>();

    private static class OkHttpLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream>{
        private final Call.Factory callFactory;
        /**
         * Being volatile lets the double-checked lock in getSharedClient hand the built client to
         * other threads.
         */
        private volatile static OkHttpClient sharedClient;

        /**
         * Builds the client on first use only. Later calls, and every factory made with the
         * no-argument constructor, get the same client, connection pool and dispatcher.
         */
        private static OkHttpClient getSharedClient() {
            if (sharedClient == null) {
                synchronized (OkHttpLoaderFactory.class) {
                    if (sharedClient == null) {
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        // 连接池：最多10个空闲连接，空闲5分钟后回收
                        builder.connectionPool(new ConnectionPool(
                                10,
                                5L,
                                TimeUnit.MINUTES));
                        builder.eventListenerFactory(QrGlideModule.eventListenerFactory);
                        // 下载进度拦截
                        builder.addNetworkInterceptor(OkHttpLoaderFactory::interceptProgress);
                        sharedClient = builder.build();
                        // The built client uses this dispatcher, so raising the limit after build
                        // still takes effect. It lifts OkHttp's default of 5 concurrent calls per
                        // host to 20, while the dispatcher's overall limit still applies.
                        sharedClient.dispatcher().setMaxRequestsPerHost(20);
                    }
                }
            }
            return sharedClient;
        }

        /**
         * As a network interceptor this runs once per network request, so the URL it reads is the
         * one actually sent, including one reached through a redirect. Only the body is replaced;
         * status and headers pass through unchanged.
         */
        private static Response interceptProgress(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();

            final String url = originalRequest.url().toString();

            Response originalResponse = chain.proceed(originalRequest);

            return originalResponse
                    .newBuilder()
                    .body(new ProgressResponseBody(originalResponse.body(), (bytesRead, contentLength, done) -> {
                        dispatchProgress(url, bytesRead, contentLength, done);
                    }))
                    .build();
        }

        private static void dispatchProgress(String url, long bytesRead, long contentLength,
                                             boolean done) {
            // TextUtils.isEmpty covers both a missing entry and an empty value. A fetch that
            // rewrote A to B reports B's progress under A, and a URL with no entry reports under
            // itself.
            String originalUrl = QrGlideModule.urlMapping.get(url);
            String key = TextUtils.isEmpty(originalUrl) ? url : originalUrl;
            ProgressManager.getInstance().dispatch(key, bytesRead, contentLength, done);
        }

        /**
         * Uses the lazily built shared client, so all loaders made this way share one connection
         * pool and dispatcher.
         */
        public OkHttpLoaderFactory() {
            this(getSharedClient());
        }

        /**
         * Constructor for a new Factory that runs requests using given call factory.
         *
         * @param callFactory The factory to run requests with.
         */
        public OkHttpLoaderFactory(@NonNull Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Each build returns a new loader on the same call factory; the loader keeps no
            // per-request state.
            return new OssUrlLoader(callFactory);
        }

        @Override
        public void teardown() {

        }
    }

    private static class OssUrlLoader extends com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader {
        /**
         * Kept here so that buildLoadData can hand the same call factory to each
         * TimedStreamFetcher.
         */
        private Call.Factory callFactory;
        public OssUrlLoader(@NonNull Call.Factory client) {
            super(client);
            callFactory = client;
        }

        @Override
        public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull GlideUrl
                                                                model,
                                                        int width, int height, @NonNull com.bumptech.glide.load.Options options) {
            // The untouched URL stays the cache key and the key that progress and timing are
            // reported under; only the network request uses the rewritten one.
            String originalUrl = model.toStringUrl();
            String modifyUrl;
            if(MediaTypeUtil.isImage(originalUrl)) {
                try {
                    OssImageUrl ossImageUrl = new OssImageUrl(originalUrl);
                    if(AppContext.getInitConfig().reqImgFitView == 1) {
                        // 请求view大小的图片
                        modifyUrl = ossImageUrl.getResizedUrl(width, height);
                    } else{
                        // 请求原始图片
                        modifyUrl = ossImageUrl.getResizedUrl(0, 0);
                    }
                } catch (Throwable e) {
                    // Any failure while parsing or rewriting falls back to the unmodified URL, so
                    // the load still runs.
                    e.printStackTrace();
                    modifyUrl = originalUrl;
                }
            } else{
                modifyUrl = originalUrl;
            }

            // The new model carries only the keep-alive header; headers set on the incoming
            // GlideUrl are not sent.
            GlideUrl replaceModel =
                    new GlideUrl(modifyUrl, requestHeaders);

            // LoadData is keyed on the incoming model, so Glide caches source data under the
            // original URL whatever size was requested, while the fetcher downloads the rewritten
            // one.
            return new ModelLoader.LoadData<>(model,
                    new TimedStreamFetcher(callFactory, replaceModel, originalUrl));
        }
    }

    /**
     * Fetches one rewritten URL and keeps it registered in urlMapping while the fetch runs. When
     * AppContext.isDebug() is true, it also logs the response time and how busy the dispatcher was
     * when the call was queued.
     */
    private static class TimedStreamFetcher extends com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher {
        private int runningCount;
        private int waitingCount;
        private long loadStartTime;
        private final String requestUrl;
        private final String originalUrl;

        public TimedStreamFetcher(Call.Factory client, GlideUrl glideUrl, String originalUrl) {
            super(client, glideUrl);
            // This string is the urlMapping key, so the interceptor finds the entry only when
            // OkHttp's form of the request URL is exactly the same string.
            requestUrl = glideUrl.toString();
            this.originalUrl = originalUrl;
        }

        @Override
        public void cleanup() {
            // The parent releases the call and stream first; the entry is then dropped, so the map
            // holds only fetches that have not been cleaned up.
            super.cleanup();
            urlMapping.remove(requestUrl);
        }

        @Override
        public void loadData(@NonNull Priority priority,
                             @NonNull DataFetcher.DataCallback<? super InputStream> callback) {
            // 记录修改后的url对应的原始url, only while this fetch runs; cleanup removes it
            urlMapping.put(requestUrl, originalUrl);
            // loadStartTime stays 0 when debug is off, and onResponse treats that 0 as the signal
            // to skip logging.
            if (AppContext.isDebug()) {
                loadStartTime = SystemClock.elapsedRealtime();

                Dispatcher dispatcher = OkHttpLoaderFactory.getSharedClient().dispatcher();
                // The counts are read before super.loadData enqueues this call, so they do not
                // include it.
                runningCount = dispatcher.runningCallsCount();
                waitingCount = dispatcher.queuedCallsCount();
            }
            super.loadData(priority, callback);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
            // The parent hands the stream to Glide before the log line. onResponse fires once
            // headers arrive, so loadTime leaves out the body download: started at 1000 ms and
            // answered at 1250 ms logs loadTime:250.
            super.onResponse(call, response);
            if (loadStartTime > 0) {
                String url = response.request().url().toString();
                AppLogger.info("loadTime:" + (SystemClock.elapsedRealtime() - loadStartTime) + ", url:" + url
                        + ", runningCount:" + runningCount + ", waitingCount:" + waitingCount);
            }
        }
    }

    /**
     * Built once and shared by every rewritten model; it holds only the keep-alive header.
     */
    private static final com.bumptech.glide.load.model.LazyHeaders requestHeaders =
            new com.bumptech.glide.load.model.LazyHeaders.Builder()
                    .addHeader("Connection", "keep-alive")
                    .build();

    public static String buildOssUrl(String url) {
        return OssImageUrl.disableResize(url);
    }

    /**
     * Creates one listener per call. While isEnabled returns false, every call gets
     * EventListener.NONE and none of the timing callbacks below run.
     */
    private static final EventListener.Factory eventListenerFactory = new EventListener.Factory() {
        @Override
        public EventListener create(Call call) {
            return (isEnabled())
                    ? new TimingEventListener() {
                @Override
                public void callStart(Call call) {
                    super.callStart(call);
                    String url = call.request().url().toString();
                    // The lookup yields null when the URL has no entry, and that null is passed to
                    // ImagePerfMonitor as is.
                    String originalUrl = QrGlideModule.urlMapping.get(url);
                    ImagePerfMonitor.getInstance().setRequestUrl(originalUrl, url);
                }

                @Override
                public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                    super.connectStart(call, inetSocketAddress, proxy);
                    String originalUrl = resolveOriginalUrl(call);
                    // OkHttp calls connectStart only when it opens a new connection, not when it
                    // reuses a pooled one, so this records pool misses.
                    ImagePerfMonitor.getInstance().markNewConnection(originalUrl);
                }

                @Override
                public void requestHeadersEnd(Call call, Request request) {
                    super.requestHeadersEnd(call, request);
                    String originalUrl = resolveOriginalUrl(call);
                    // The two marks are taken when the request headers finish sending and when the
                    // response body starts. The span between them therefore covers the wait for
                    // the server's response.
                    ImagePerfMonitor.getInstance().markResponseStart(originalUrl);
                }

                @Override
                public void responseBodyStart(Call call) {
                    super.responseBodyStart(call);
                    String originalUrl = resolveOriginalUrl(call);
                    ImagePerfMonitor.getInstance().markResponseEnd(originalUrl);
                }

                @Override
                public void responseBodyEnd(Call call, long byteCount) {
                    super.responseBodyEnd(call, byteCount);
                    try {
                        String originalUrl = resolveOriginalUrl(call);
                        ImagePerfMonitor.getInstance().setSize(originalUrl, byteCount);
                        // The entry is also dropped here once the body has been fully read, which
                        // can happen before the fetcher's cleanup. Any exception is swallowed, so
                        // the listener cannot break the call.
                        urlMapping.remove(call.request().url().toString());
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
                    : EventListener.NONE;
        }

        // 耗时监控目前关闭
        private boolean isEnabled() {
            return false;
        }
    };

    /**
     * Returns null when the URL has no entry and an empty string when reading the request throws,
     * so callers may get either value.
     */
    private static String resolveOriginalUrl(Call call) {
        try {
            String url = call.request().url().toString();
            return QrGlideModule.urlMapping.get(url);
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide glide, Registry registry) {
        // Replacing rather than appending makes this factory the only loader for GlideUrl to
        // InputStream. Every network image load therefore goes through the shared client and the
        // URL rewriting.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpLoaderFactory());
        // Appended, so UserIdImage models reach this factory after any loaders already registered
        // for the same pair.
        registry.append(UserIdImage.class, InputStream.class, new UserModelLoaderFactory());
    }

    @Override
    public void applyOptions(Context glid, com.bumptech.glide.GlideBuilder builder) {
        // These defaults apply to every request that does not set its own options. Setting both
        // the Bitmap and the GIF decode option makes static images and GIF frames decode alike.
        builder.setDefaultRequestOptions(new RequestOptions()
                .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)     // 设置解码出来的 Bitmap 的色彩样式
                .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888));
        builder.setDiskCache(
                (new AppDiskCacheFactory(AppContext.getContext()))
                );

        // Every Drawable load fades in over 150 ms unless the request sets its own transition.
        builder.setDefaultTransitionOptions(Drawable.class, DrawableTransitionOptions.withCrossFade(150));
        // Both callbacks return false, so Glide still delivers the result or error to the target;
        // the listener only records.
        builder.addGlobalRequestListener(new RequestListener<Object>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Object> target, boolean isFirstResource) {
                // Only String models that StringUtils.isHttpUrl accepts are recorded; GlideUrl,
                // UserIdImage and other models are ignored.
                if (model instanceof String) {
                    String url = (String) model;
                    if (StringUtils.isHttpUrl(url)) {
                        ImagePerfMonitor.getInstance().recordFailure(url, e.getMessage());
                    }
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target<Object> target, DataSource dataSource, boolean isFirstResource) {
                if (model instanceof String) {
                    String url = (String) model;
                    if (StringUtils.isHttpUrl(url)) {
                        ImagePerfMonitor.getInstance().recordSuccess(url);
                    }
                }
                return false;
            }
        });
    }
}
