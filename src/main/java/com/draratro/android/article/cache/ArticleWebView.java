/*
 * Wraps a web view for showing articles so it can be pooled and reused: create attaches an
 * ArticleJsAPI to the page bridge, and the listener setters and clearers forward to that object. A
 * used flag and a reuse count track how often the view has been handed out. The id of the last
 * rendered article is stored here, separately from the bridge's rendered-article state.
 */
package com.draratro.android.article.cache;

import android.content.Context;
import android.view.ViewGroup;

import com.draratro.android.log.AppLogger;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.web.DraratroWebView;

public class ArticleWebView extends DraratroWebView {
    private ArticleJsAPI mArticleJsAPI;
    private boolean mUsed;
    private int mReusedTimes;
    private long mRenderedArticleId;

    public static ArticleWebView create(Context context, ArticleJsAPI articleJsAPI) {
        ArticleWebView webView = new ArticleWebView(context);
        webView.mArticleJsAPI = articleJsAPI;
        // Registered under an empty namespace, and the same instance is kept so the forwarding
        // methods below reach the bridge the page calls.
        webView.addJavascriptObject(articleJsAPI, "");
        webView.setWebViewClient(new DraratroWebViewClient());
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return webView;
    }

    private ArticleWebView(Context context) {
        super(context);
        // Long presses are also sent to the page's onLongClick handler; returning false leaves the
        // event unconsumed so the normal long-press handling still runs.
        setOnLongClickListener((v) -> {
            callHandler("onLongClick", null);
            AppLogger.log("onLongClick, callHandler");
            return false;
        });
    }

    public boolean isUsed() {
        return mUsed;
    }

    /**
     * The count rises on every call with true, even without an intervening false; for example,
     * true, false, true gives 2.
     */
    public void setUsed(boolean used) {
        mUsed = used;
        if (mUsed) {
            mReusedTimes++;
        }
    }

    public int getReusedTimes() {
        return mReusedTimes;
    }

    public void setRenderArticleListener(RenderArticleListener listener) {
        mArticleJsAPI.setRenderArticleListener(listener);
    }

    public void setAudioListener(AudioListener listener) {
        mArticleJsAPI.setAudioListener(listener);
    }

    public void clearRenderArticleListener() {
        mArticleJsAPI.clearRenderArticleListener();
    }

    public void clearAudioListener() {
        mArticleJsAPI.clearAudioListener();
    }

    public void clearListeners() {
        mArticleJsAPI.clearListeners();
    }

    public boolean isSetArticleEventRegistered() {
        return mArticleJsAPI.isSetArticleEventRegistered();
    }

    public void setJsEventRegisterListener(ArticleJsAPI.JsRegisterEventListener listener) {
        mArticleJsAPI.setJsEventRegisterListener(listener);
    }

    public long getRenderedArticleId() {
        return mRenderedArticleId;
    }

    /**
     * Only records the id; resetArticle clears the bridge's cached article, not this value.
     */
    public void setRenderedArticle(long id) {
        this.mRenderedArticleId = id;
    }

    public void resetArticle() {
        mArticleJsAPI.resetRenderedArticle();
    }

    /**
     * 文字点击事件
     */
    public void setOnSayingClickListener(ArticleJsAPI.OnSayingClickListener listener) {
        mArticleJsAPI.setOnSayingClickListener(listener);
    }


    public void clearOnSayingClickListener() {
        mArticleJsAPI.clearOnSayingClickListener();
    }

    public void setDisplayHeight(int displayHeight) {
        mArticleJsAPI.setWebViewDisplayHeight(displayHeight);
    }

    public interface RenderArticleListener {
        void onRenderSucceeded(long id, BaseArticleInfo info);

        void onRenderFailed(long id);
    }

    public interface AudioListener {
        void onUpdateAudioState(boolean isPlay, long currentTime);
    }
}
