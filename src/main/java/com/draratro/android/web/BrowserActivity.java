/*
 * Hosts a web page inside a bridged WebView and ties the page's calls to a BrowserViewModel.
 * onCreate reads the url, builds the WebView, registers the JS object and clients, binds the view
 * model's share events and loads the page. The shown state view comes from two sources. One is the
 * web client, which shows content when a page finishes without having reported a state and records
 * main-frame errors. The other is the page itself, through showStateView. mViewStateReported,
 * reset on each load, records whether either source has set the state.
 */
package com.draratro.android.web;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.manager.social.SocialManager;
import com.draratro.android.app.AppContext;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.permission.PermissionJsBridge;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.http.ApiManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.web.vm.BrowserViewModel;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.share.PlatformInfo;
import com.gallavik.pin.module.share.ShareActivity;
import com.gallavik.pin.module.share.ShareInfo;

import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Web page with the JS bridge: the page can send http requests through the app, share, save files
 * and say which state view (loading, content, empty, error) to show. The url comes as extra
 * "extra_url" or as the "url" parameter of a tuding://browser link, which must name a page on the
 * app's server.
 */
public class BrowserActivity extends WeltezoBaseActivity<BrowserViewModel>
        implements EasyPermissions.PermissionCallbacks {
    public static final String EXTRA_URL = "extra_url";
    /**
     * Query parameter that asks the page to draw itself as a dialog.
     */
    public static final String PARAM_DIALOG_STYLE = "dialogStyle";

    private ViewGroup mRootContainer;
    private DraratroWebView mWebView;
    private BrowserJsApi mJsApi;
    private String mUrl;
    /**
     * Filled by the view model's share-info event and reused when a platform is chosen.
     */
    private ShareInfo mShareInfo;
    /**
     * False after each loadUrl and set by a main-frame error or by showStateView. Once set,
     * onPageFinished no longer forces content unless the state is still "loading".
     */
    private boolean mViewStateReported;

    public static String getWithDialogStyleParamUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter(PARAM_DIALOG_STYLE, "1").build().toString();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view is built, since isDialogStyle below depends on it.
        mUrl = readUrl(getIntent());
        mRootContainer = findViewById(R.id.root_container);

        mWebView = new DraratroWebView(this);
        // The WebView is made in code and fills the root container, which onDestroy empties again.
        mRootContainer.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mJsApi = new BrowserJsApi();
        mWebView.addJavascriptObject(mJsApi, "");
        mWebView.setWebViewClient(new BrowserWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The header is null-checked at every use, since showDefaultHeaderView turns it
                // off for dialog-style pages.
                if (getHeaderView() != null && !TextUtils.isEmpty(title)) {
                    getHeaderView().setTitle(title);
                }
            }
        });

        if (isDialogStyle()) {
            // the page draws its own dialog over what lies beneath
            mRootContainer.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (getHeaderView() != null) {
            getHeaderView().setBackClickListener(v -> onBackPressed());
        }

        vm().bindVmEventHandler(BrowserViewModel.VM_EVENT_SHARE_INFO, (ShareInfo info) -> mShareInfo = info);
        // no platform given: the share page lets the user pick one
        vm().bindVmEventHandler(BrowserViewModel.VM_EVENT_OPEN_SHARE_PAGE,
                (ShareInfo info) -> ShareActivity.openShareActivity(this, info, true));
        // Stamps the chosen platform on the share info stored by the earlier event, then shares it
        // through SocialManager with the view model's listener.
        vm().bindVmEventHandler(BrowserViewModel.VM_EVENT_PLATFORM_INFO, (PlatformInfo platformInfo) -> {
            mShareInfo.sharePlatform = platformInfo.platform;
            SocialManager.getInstance(AppContext.getContext())
                    .share(this, platformInfo.platform, mShareInfo, vm().getShareListener());
        });

        loadUrl();
    }

    private static String readUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        // The extra wins; the link's url parameter is read only when the extra is empty and the
        // intent carries data.
        if (TextUtils.isEmpty(url) && intent.getData() != null) {
            url = intent.getData().getQueryParameter("url");
            // the bridge serves the app's own pages: a link opens only pages on the app's server
            String appHost = Uri.parse(ApiManager.getInstance().getBaseUrl()).getHost();
            // Hosts are compared as exact text. A url whose host differs from the api base url's
            // host is dropped, leaving null.
            if (url != null && !TextUtils.equals(Uri.parse(url).getHost(), appHost)) {
                url = null;
            }
        }
        return url;
    }

    private boolean isDialogStyle() {
        // A plain text match on "dialogStyle=1", the form that getWithDialogStyleParamUrl appends.
        return !TextUtils.isEmpty(mUrl) && mUrl.contains(PARAM_DIALOG_STYLE + "=1");
    }

    @Override
    protected boolean showDefaultHeaderView() {
        // Reads the intent itself rather than mUrl, so the answer does not depend on onCreate
        // having stored the url.
        return !readUrlHasDialogStyle();
    }

    private boolean readUrlHasDialogStyle() {
        String url = readUrl(getIntent());
        return !TextUtils.isEmpty(url) && url.contains(PARAM_DIALOG_STYLE + "=1");
    }

    private void loadUrl() {
        if (TextUtils.isEmpty(mUrl)) {
            // An empty url goes straight to the error state with code -1 instead of loading.
            vm().setErrorInfo(-1, "链接为空");
            applyViewState();
            return;
        }
        // Resetting the flag lets the new page's own state report, or a load error, win over
        // onPageFinished.
        mViewStateReported = false;
        getViewDelegate().showLoading();
        mWebView.loadUrl(mUrl);
    }

    /**
     * Shows the state view the view model holds.
     */
    private void applyViewState() {
        String state = vm().getViewState();
        // The screen bases register the error layout at state 1 (showEmpty) and the empty layout at
        // state 2 (showError), and the list components call them that way; so does this page.
        if ("content".equals(state)) {
            getViewDelegate().showContent();
        } else if ("nodata".equals(state)) {
            getViewDelegate().showError();
        } else if ("error".equals(state)) {
            getViewDelegate().showEmpty();
        } else {
            // Any other state, null included, shows the loading view.
            getViewDelegate().showLoading();
        }
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
        TextView desc = errorView.findViewById(R.id.tv_error);
        TextView button = errorView.findViewById(R.id.btn_error);
        // Texts from the view model replace the layout's defaults only when present.
        if (desc != null && !TextUtils.isEmpty(vm().getErrorDesc())) {
            desc.setText(vm().getErrorDesc());
        }
        if (button != null && !TextUtils.isEmpty(vm().getErrorBtnText())) {
            button.setText(vm().getErrorBtnText());
        }
    }

    @Override
    public void onErrorClick(View view) {
        // Both the error and the empty view retry by reloading the stored url, which also resets
        // the reported flag.
        loadUrl();
    }

    @Override
    public void onEmptyClick(View view) {
        loadUrl();
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            // Back first steps through the page's own history; the activity closes only when there
            // is none left.
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded to SocialManager so that sharing started from this page receives its activity
        // result.
        SocialManager.getInstance(AppContext.getContext()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied below, which pass
        // the result on to the JS bridge.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        mJsApi.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        mJsApi.onPermissionsDenied(requestCode, perms);
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped and the WebView destroyed before it is removed from the container.
        mWebView.stopLoading();
        mWebView.destroy();
        mRootContainer.removeAllViews();
        super.onDestroy();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_web_view;
    }

    private class BrowserWebViewClient extends DraratroWebView.DraratroWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // a page that does not report its own state is shown once loaded
            if ("loading".equals(vm().getViewState()) || !mViewStateReported) {
                getViewDelegate().showContent();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures change the state; a failed image or script leaves the page
            // as it is.
            if (request != null && request.isForMainFrame() && error != null) {
                statReceivedError(pageName(), String.valueOf(request.getUrl()), error.getErrorCode(),
                        String.valueOf(error.getDescription()));
                vm().setErrorInfo(error.getErrorCode(), String.valueOf(error.getDescription()));
                // Marked as reported so the following onPageFinished does not replace the error
                // view with content.
                mViewStateReported = true;
                applyViewState();
            }
        }
    }

    /**
     * What the page can call. Calls arrive on the bridge thread and are handed to the main thread.
     */
    public class BrowserJsApi extends PermissionJsBridge {

        @Override
        @JavascriptInterface
        public void request(JSONObject args, CompletionHandler<ResultForJs> handler) {
            // A null argument object is answered at once with a failure result.
            if (args == null) {
                handler.complete(ResultForJs.newFailureInstance("Args is null"));
                return;
            }
            // Passed to the view model on the calling thread, unlike the other calls, which go
            // through runOnUiThread.
            vm().handleJSRequest(args, handler);
        }

        @JavascriptInterface
        public void share(JSONObject args, CompletionHandler<ResultForJs> handler) {
            if (args == null) {
                handler.complete(ResultForJs.newFailureInstance("Args is null"));
                return;
            }
            runOnUiThread(() -> vm().handleShare(args, handler));
        }

        @JavascriptInterface
        public void saveFile(JSONObject args, CompletionHandler<ResultForJs> handler) {
            if (args == null) {
                handler.complete(ResultForJs.newFailureInstance("Args is null"));
                return;
            }
            // isPublic defaults to false, so a missing flag saves without asking for the
            // permission.
            if (args.optBoolean("isPublic", false)) {
                // public files go to the gallery, which needs the storage permission
                runOnUiThread(() -> ensurePermissionAuthAction(BrowserActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        "保存文件需要存储权限",
                        () -> vm().handleSaveFile(args, handler), handler));
            } else {
                runOnUiThread(() -> vm().handleSaveFile(args, handler));
            }
        }

        @JavascriptInterface
        public void showStateView(JSONObject args, CompletionHandler<ResultForJs> handler) {
            if (args == null) {
                handler.complete(ResultForJs.newFailureInstance("Args is null"));
                return;
            }
            // Order matters here. The view model takes the new state first, and the flag stops
            // onPageFinished from overriding it. The view is switched next, and only then does the
            // page get its success reply.
            runOnUiThread(() -> {
                vm().handleShowStateView(args, handler);
                AppLogger.debug("page state: %s", vm().getViewState());
                mViewStateReported = true;
                applyViewState();
                handler.complete(ResultForJs.newSuccessInstance());
            });
        }
    }
}
