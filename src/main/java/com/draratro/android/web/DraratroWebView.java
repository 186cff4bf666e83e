/*
 * Sets up a JavaScript-bridge WebView with fixed view and WebSettings defaults, and supplies a
 * client that logs page loads and errors, sends custom-scheme links to the app router, and serves
 * cached images from local files. The view's defaults are applied in the init override, after the
 * base init has run. DraratroWebViewClient is a static nested class, so it holds no reference to
 * any view instance. It records the start time of each page load, which pageStartTs exposes. Load
 * errors are split between two onReceivedError overloads by API level.
 */
package com.draratro.android.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.cache.ImageCacheUtils;
import com.draratro.android.dsbridge.DWebView;
import com.draratro.android.log.AppLogger;
import com.draratro.android.app.AppContext;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.MediaTypeUtil;

import java.io.File;
import java.io.FileInputStream;

public class DraratroWebView extends DWebView {

    public DraratroWebView(Context context) {
        super(context);
    }

    public DraratroWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        // The base init runs first, so every setter below overrides whatever the base applied for
        // the same setting.
        super.init();
        setBackgroundColor(0xffffffff);
        setHapticFeedbackEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // This is a static WebView call, so it turns off remote debugging for every WebView in the
        // process, not only this one.
        setWebContentsDebuggingEnabled(false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        settings.setUseWideViewPort(false);
        settings.setDomStorageEnabled(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Width and height come from the layout bounds in pixels; for example, l=0 and r=1080 logs
        // width 1080.
        AppLogger.debug("onLayout, width:%d, height:%d", r - l, b - t);
    }

    public static class DraratroWebViewClient extends WebViewClient{

        /**
         * Elapsed realtime in milliseconds at the latest onPageStarted, and 0 before the first
         * one. The clock is monotonic, so subtracting it from a later reading gives a load time
         * that wall-clock changes cannot skew.
         */
        private long mPageStartTs;

        public long pageStartTs(){
            return mPageStartTs;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            AppLogger.info("onPageStarted, url:" + url);
            mPageStartTs = SystemClock.elapsedRealtime();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            AppLogger.info("onPageFinished, url:" + url);
        }

        // 这个接口只能在 M 以上层级收到
        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The message is built in steps; when request is null, only errCode and desc are
            // logged.
            if(error != null){
                StringBuilder builder = new StringBuilder();
                if(request != null){
                    // Sub-resource failures reach this method too, so forMainFrame tells a failed
                    // page apart from a failed image or script.
                    boolean forMainFrame = request.isForMainFrame();
                    builder.append("onReceivedError, url:").append(request.getUrl()).append(", forMainFrame:")
                        .append(forMainFrame).append(", method:").append(request.getMethod())
                        .append(", reqHeaders:").append(request.getRequestHeaders());
                }
                String desc = builder.append(", errCode:").append(error.getErrorCode())
                    .append(", desc:").append(error.getDescription()).toString();
                AppLogger.warn(desc);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On M and later, errors arrive through the request-based overload, whose super call
            // can forward main-frame errors here; returning keeps each error logged once there,
            // while older devices log through this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }

            String desc = "onReceivedError, url:" + failingUrl + ", errCode:" + errorCode + ", desc:" + description;
            AppLogger.warn(desc);
        }

        /**
         * Sends a page-scoped "web_error" stat event; err_name is looked up from the raw numeric
         * code by WebErrorNames.nameOf. Because the method is protected, a subclass supplies the
         * page name.
         */
        protected void statReceivedError(String pageName, String url, int errCode, String errDesc) {
            StatUtil.pageEvent(pageName, "web_error")
                .putString("url", url)
                .putInt("err_code", errCode)
                .putString("err_name", WebErrorNames.nameOf(errCode))
                .putString("err_desc", errDesc)
                .report();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // This only delegates to the base, whose default behaviour cancels the load on a
            // certificate error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public  boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            AppLogger.debug("shouldOverrideUrlLoading, url:" + uri);
            if (uri != null) {
                // Returning true marks the navigation as handled, so a draratro-scheme link never
                // loads in the page and goes to UriRouter instead; any other scheme returns false
                // and the WebView loads it normally.
                if (uri.getScheme().equals("draratro")) {
                    UriRouter.openUri(view.getContext(), uri, false);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLogger.debug("shouldOverrideUrlLoading, url:" + url);
            if (url != null && url.startsWith("draratro://")) {
                UriRouter.openUri(view.getContext(), url, false);
                return true;
            }
            return false;
        }

        @Override
        @Nullable
        public  WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The do/while(false) lets each failed check break to the super call at the end; only
            // a cache hit that opens successfully returns early.
            do {
                if (request.isForMainFrame()) {
                    break;
                }

                // 只拦截 images uri
                String accept = request.getRequestHeaders().get("Accept");
                if (accept == null || !accept.contains("image")) {
                    break;
                }

                Uri uri = request.getUrl();
                // URLs with a file scheme are already local, so no cache lookup is made for them.
                if (uri == null || uri.getScheme().contains("file")) {
                    break;
                }

                // 命中本地缓存的图片直接返回
                String sUri = uri.toString();
                File file = ImageCacheUtils.getCachedFile(AppContext.get(), sUri);
                if (file == null) {
                    break;
                }

                try {
                    // The stream is handed to the WebResourceResponse for the WebView to read; it
                    // is not closed here.
                    FileInputStream is = new FileInputStream(file);
                    AppLogger.debug("uri:%s, filePath:%s", sUri, file);
                    String mimeType = MediaTypeUtil.getMimeType(sUri, "image/png");
                    // Any non-GIF cache hit is labelled image/webp, whatever its extension: a
                    // ".jpg" URL gets image/webp, while a ".gif" URL keeps its GIF type.
                    if (!mimeType.contains("gif")) {
                        mimeType = "image/webp";
                    }

                    return new WebResourceResponse(mimeType, "UTF-8", is);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } while (false);
            return super.shouldInterceptRequest(view, request);
        }
    }
}
