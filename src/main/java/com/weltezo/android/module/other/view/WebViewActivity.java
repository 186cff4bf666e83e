/*
 * Full-screen web page viewer opened through openWebViewActivity with a title and URL in the
 * intent extras. onCreate creates a WebView on the application context, adds it to the root
 * container, sets the header title and back action, shows the loading view and starts the load.
 * CommonWebViewClient reports back through the shared mPageError flag: each error callback sets it
 * and shows the error view, and onPageFinished swaps to the content only while it is still false.
 * onDestroy stops and destroys the WebView and empties the container.
 */
package com.weltezo.android.module.other.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.weltezo.android.util.StringUtils;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

public class WebViewActivity extends WeltezoBaseActivity {
    public static final String KEY_URL = "key_url";
    public static final String KEY_TITLE = "key_title";
    private String mUrl;
    /**
     * True once an error callback fires for the current load; loadWebUrl resets it before each
     * load.
     */
    private boolean mPageError;

    private WebView mWebView;
    private ViewGroup mRootContainer;

    /**
     * A null title becomes an empty header through nullToEmpty; a null or empty url loads nothing
     * and leaves the loading view up.
     */
    public static void openWebViewActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootContainer = findViewById(R.id.root_container);

        // Created in code rather than from the layout and added to the root container at
        // match-parent size.
        mWebView = new WebView(getApplicationContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mRootContainer.addView(mWebView, layoutParams);
        mUrl = getExtraSafe().getString(KEY_URL);
        getHeaderView().setTitle(StringUtils.nullToEmpty(getExtraSafe().getString(KEY_TITLE)));
        getHeaderView().setBackClickListener(v -> finish());

        // The loading view stays until onPageFinished or an error callback replaces it.
        getViewDelegate().showLoading();
        initWebView();
        loadWebUrl();
    }

    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Network images are held back while loading; onPageFinished lifts the block.
        webSettings.setBlockNetworkImage(true);
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(false);

        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        mWebView.setWebViewClient(new CommonWebViewClient());
    }

    private void loadWebUrl() {
        // Null or empty URL: no load, so no client callback ever replaces the loading view.
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        // Re-blocks images for each load, because onPageFinished turned the block off for the
        // previous page.
        mWebView.getSettings().setBlockNetworkImage(true);
        mPageError = false;
        mWebView.loadUrl(mUrl);
    }

    @Override
    protected void onLoadingViewShown(View loadingView) {
        super.onLoadingViewShown(loadingView);
        AppLogger.log("onLoadingViewShown");
    }

    @Override
    protected void onDestroy() {
        // Stops and pauses the page, destroys it, then detaches it from the container, all before
        // the base teardown.
        mWebView.stopLoading();
        mWebView.onPause();
        mWebView.destroy();
        mRootContainer.removeAllViews();
        super.onDestroy();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_web_view;
    }

    class CommonWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String s) {
            // Defers to the default, which returns false, so links open inside this WebView.
            return super.shouldOverrideUrlLoading(webView, s);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // The default handling cancels the load; the flag then keeps onPageFinished from
            // showing content over the error view.
            super.onReceivedSslError(webView, handler, error);
            mPageError = true;
            getViewDelegate().showError();
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Same flag and error view as the SSL case, so a failed page never switches to
            // content.
            super.onReceivedError(webView, errorCode, description, failingUrl);
            mPageError = true;
            getViewDelegate().showError();
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            // Lifts the image block set before loading, then replaces the loading view with the
            // page unless an error was reported.
            webView.getSettings().setBlockNetworkImage(false);
            if (!mPageError) {
                getViewDelegate().showContent();
            }
        }
    }
}
