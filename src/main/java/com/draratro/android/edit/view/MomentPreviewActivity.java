/*
 * Hosts a web page that previews a moment draft and lets the user publish it. start passes a draft
 * id, and onCreate rejects a missing or zero id. initView loads the page with that id in the query
 * string, and doBinding then hands the same id to the view model. The page talks back through
 * MomentEditJsApi: it pulls draft and decoration data from the view model, pushes edits into it,
 * and reports load success, which is the only shown path that enables the publish button. The
 * publish-start event sets isPublishing so that finish skips posting the MomentEditPlaceholder
 * event.
 */
package com.draratro.android.edit.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.google.gson.Gson;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.permission.PermissionJsBridge;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.MomentDraftInfo;
import com.draratro.android.edit.placeholder.MomentEditPlaceholder;
import com.draratro.android.edit.viewmodel.MomentPreviewViewModel;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.CommonParams;
import com.draratro.android.log.EventLogger;
import com.draratro.android.res.ResManager;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.web.DraratroWebView;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态 - 预览页
 */
@ParallaxBack
@PageName(value = "post_preview")
public class MomentPreviewActivity extends WeltezoBaseActivity<MomentPreviewViewModel> {
    private static final String ARG_MOMENT_DRAFT_ID = "arg_moment_draft_id";
    /**
     * Zero doubles as the default for getLong when the extra is absent, so a draft id of 0 can
     * never be previewed.
     */
    private static final long INVALID_MOMENT_DRAFT_ID = 0;

    private Gson mGson = new Gson();

    private DraratroWebView mWebView;
    private TextView mTvPublish;
    private MomentEditJsApi mMomentEditJSAPI;

    /**
     * Always non-zero once onCreate gets past its checks; saveDraft relies on that to reject
     * payloads lacking a draftId.
     */
    private long mMomentDraftId;
    /**
     * Set only by the publish-start event; finish reads it to decide whether to post
     * MomentEditPlaceholder.
     */
    private boolean isPublishing;

    public static void start(Context context, long momentDraftId) {
        Intent intent = new Intent(context, MomentPreviewActivity.class);
        intent.putExtra(ARG_MOMENT_DRAFT_ID, momentDraftId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extras bundle and a missing or zero id are handled the same way: show a toast
        // and close the page before any view is touched.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            ToastUtils.showShort("参数有误");
            finish();
            return;
        }
        mMomentDraftId = extras.getLong(ARG_MOMENT_DRAFT_ID, INVALID_MOMENT_DRAFT_ID);
        if (mMomentDraftId == INVALID_MOMENT_DRAFT_ID) {
            ToastUtils.showShort("参数有误");
            finish();
            return;
        }
        initView();
        doBinding();
        ParallaxBackHelper.attach(this);
    }


    private void initView() {
        ViewUtils.setThrottledClickListener(findViewById(R.id.iv_back), view -> finish());
        mTvPublish = findViewById(R.id.tv_publish);
        ViewUtils.setThrottledClickListener(mTvPublish, view -> {
            StatUtil.newEvent(StatUtil.getPageName(MomentPreviewActivity.this), "publish_click").send();
            // The publish call is the callback passed to LoginHelper.checkLogin, and whatever
            // checkLogin returns is handed to setDelayAction.
            setDelayAction(LoginHelper.checkLogin(this, success -> vm().publish()));
        });
        mWebView = findViewById(R.id.web_view);
        mMomentEditJSAPI = new MomentEditJsApi();
        // The bridge is registered before loadUrl so the page can call its methods as soon as its
        // script runs.
        mWebView.addJavascriptObject(mMomentEditJSAPI, "");
        WebSettings webSettings = mWebView.getSettings();
        if (webSettings != null) {
            String userAgentString = webSettings.getUserAgentString();
            // The app's own user agent part is appended after the WebView default, separated by a
            // space, rather than replacing it.
            webSettings.setUserAgentString(userAgentString + " "
                    + CommonParams.getUserAgent());
        }

        // For example, draft id 42 yields the edit page path followed by "?draftId=42", and debug
        // builds also add "&debug=string".
        String url = ResManager.getMomentEditPagePath() + "?draftId=" + mMomentDraftId;
        if (AppContext.isDebug()) {
            url += "&debug=string";
        }
        EventLogger.d("url = " + url);
        mWebView.loadUrl(url);

        // The button stays disabled and half transparent until the page calls pageLoadFinish with
        // success true.
        updatePublishBtnStatus(false);

        // 开始加载页面，显示loading
        mMomentEditJSAPI.showDialog(null, null);
    }

    // 不是主线程也要支持
    private void updatePublishBtnStatus(boolean canPublish) {
        Runnable runnable = () -> {
            if (canPublish) {
                mTvPublish.setAlpha(1.0f);
                mTvPublish.setEnabled(true);
            } else {
                mTvPublish.setAlpha(0.5f);
                mTvPublish.setEnabled(false);
            }
        };
        // JavascriptInterface methods are invoked off the main thread, so pageLoadFinish reaches
        // here on a background thread and the view change is posted through AppContext instead of
        // run directly.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            AppContext.post(runnable);
        } else {
            runnable.run();
        }
    }


    private void doBinding() {
        vm().bindVmEventHandler("vme_publish_start", (VmEventHandler<ArticlePublishInfo>) data -> {
            // Marking publishing before finish keeps finish from posting the placeholder event,
            // and the user lands on the newest list of the home tab.
            isPublishing = true;
            ActivityNavigator.startMainActivityWithTab(this, "tab_home", "tab_newest");
            finish();
        });

        vm().bindVmEventHandler("vme_publish_error", (VmEventHandler<String>) errorMsg -> {
            // An empty or null message from the view model falls back to a generic failure toast.
            ToastUtils.showShort(TextUtils.isEmpty(errorMsg) ? "发布失败" : errorMsg);
        });

        // Runs after initView has already started loading the page.
        vm().setMomentDraftId(mMomentDraftId);
    }

    @Override
    public void finish() {
        if (!isPublishing) {
            // Any exit other than a started publish, including the back arrow and the system back
            // button, posts a MomentEditPlaceholder to EventBus subscribers.
            EventBus.getDefault().post(new MomentEditPlaceholder());
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because onCreate can finish early, before initView has assigned the WebView.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_moment_preview;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }


    /**
     * js与原生交互的内部类
     */
    class MomentEditJsApi extends PermissionJsBridge {

        /**
         * 加载draft，通过cb。
         */
        @Override
        @JavascriptInterface
        public void loadDraft(JSONObject args, CompletionHandler<ResultForJs> cb) {
            EventLogger.d("js call loadDraft:%s", args != null ? args.toString() : "");
            // The args are only logged; the reply is always the view model's current draft data,
            // whatever the page sends.
            cb.complete(ResultForJs.newSuccessInstance(vm().getMomentDraftInfo().data));
        }

        /**
         * 保存draft。
         */
        @Override
        @JavascriptInterface
        public void saveDraft(JSONObject args, CompletionHandler<ResultForJs> cb) {
            EventLogger.d("js call saveDraft:%s", args != null ? args.toString() : "");
            if (args == null) {
                EventLogger.w("js call saveDraft, but args is null");
                return;
            }

            // optLong gives 0 for a missing key, which never equals mMomentDraftId, so payloads
            // without a draftId are dropped like mismatched ones.
            long draftId = args.optLong("draftId");
            if (mMomentDraftId != draftId) {
                EventLogger.w("js call saveDraft, but draftId is unequal");
                return;
            }

            String dataJson = args.optString("data");
            if (TextUtils.isEmpty(dataJson)) {
                EventLogger.w("js call saveDraft, but data is null");
                return;
            }

            // The page sends the draft body as a JSON string inside args; Gson parses it into the
            // draft data model before the view model stores it.
            MomentDraftInfo.Data data = mGson.fromJson(dataJson, MomentDraftInfo.Data.class);
            vm().updateMomentInfoData(data);
        }

        /**
         * 获取装饰数据，通过cb。
         */
        @JavascriptInterface
        public void getDecorate(JSONObject args, CompletionHandler<ResultForJs> cb) {
            EventLogger.d("js call getDecorate:%s", args != null ? args.toString() : "");
            cb.complete(ResultForJs.newSuccessInstance(vm().getDecorateInfo()));
        }

        /**
         * 页面加载完成，根据结果更新发布按钮状态，通过cb返回装饰数据。
         */
        @JavascriptInterface
        public void pageLoadFinish(JSONObject args, CompletionHandler<ResultForJs> cb) {
            EventLogger.d("js call pageLoadFinish:%s", args != null ? args.toString() : "");
            if (args != null) {
                boolean success = false;
                try {
                    // A missing or non-boolean "success" throws, leaving success false, so a
                    // malformed report keeps publishing disabled.
                    success = args.getBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updatePublishBtnStatus(success);
            } else {
                updatePublishBtnStatus(false);
            }
            // The decoration data is returned whether or not the load succeeded.
            cb.complete(ResultForJs.newSuccessInstance(vm().getDecorateInfo()));
        }
    }
}
