/*
 * Bridges an article web page's JavaScript to native code: methods marked @JavascriptInterface
 * receive JSON from the page and answer through a CompletionHandler, open screens, or forward to
 * listeners that the owning ArticleWebView installs. Render results flow from renderFinish into
 * three fields (last id, success flag, cached article). notifyRenderResult hands these to the
 * render listener and then clears the id and flag, so a result reported before any listener exists
 * is held and delivered once the listener is set. Render state and the render listener are only
 * touched inside runnables posted to the main handler, which keeps those updates in call order on
 * one thread.
 */
package com.draratro.android.article.cache;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.pojo.ArticleStateArgs;
import com.draratro.android.log.AppLogger;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.permission.PermissionJsBridge;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.follow.FollowManager;
import com.draratro.android.follow.FollowStatusEvent;
import com.draratro.android.http.Response;
import com.draratro.android.pojo.NativeUIInfo;
import com.draratro.android.utils.GsonListStore;
import com.melbelio.easylib.manager.ActivityManager;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleJsAPI extends PermissionJsBridge {
    private ArticleWebView.RenderArticleListener renderArticleListener;
    private ArticleWebView.AudioListener audioListener;
    private JsRegisterEventListener jsRegisterEventListener;
    private OnSayingClickListener onSayingClickListener;
    /**
     * Id from the latest undelivered renderFinish; 0 means nothing is pending, so a render result
     * for id 0 is never replayed to a later listener.
     */
    private long lastRenderedArticleId;
    private boolean renderSucceeded;
    /**
     * Article fetched from the manager's cache on a successful render; it survives notifications
     * so a re-render of the same id skips the lookup, until resetRenderedArticle clears it.
     */
    private BaseArticleInfo renderedArticle;
    private boolean articleEventRegistered;
    /**
     * Height in pixels as given by the view; converted to dp only when the page asks for it.
     */
    private int webViewDisplayHeight;


    public void setJsEventRegisterListener(JsRegisterEventListener listener) {
        jsRegisterEventListener = listener;
    }

    public void setOnSayingClickListener(OnSayingClickListener listener) {
        onSayingClickListener = listener;
    }

    public void clearOnSayingClickListener() {
        onSayingClickListener = null;
    }

    public void setRenderArticleListener(ArticleWebView.RenderArticleListener l) {
        if (l != null) {
            // Posted rather than assigned directly so it runs in order with renderFinish's posted
            // work; e.g. renderFinish for id 42 runs first with no listener, then this runnable
            // installs the listener and immediately delivers onRenderSucceeded(42, article).
            AppContext.getMainHandler().post(() -> {
                renderArticleListener = l;
                // a render result that arrived before the listener is delivered now
                if (lastRenderedArticleId != 0) {
                    notifyRenderResult();
                }
            });
        }
    }

    public void clearRenderArticleListener() {
        // Also posted, so a clear issued after a set lands after it, and a render result queued
        // between the two still reaches the listener that was set.
        AppContext.getMainHandler().post(() -> renderArticleListener = null);
    }

    public void setAudioListener(ArticleWebView.AudioListener l) {
        audioListener = l;
    }

    public void clearAudioListener() {
        audioListener = null;
    }

    /**
     * Clears only the render and audio listeners; the saying-click and register-event listeners
     * stay in place.
     */
    public void clearListeners() {
        clearRenderArticleListener();
        clearAudioListener();
    }

    public boolean isSetArticleEventRegistered() {
        return articleEventRegistered;
    }

    @Override
    @Deprecated
    @JavascriptInterface
    public void getArticle(JSONObject data, final CompletionHandler handler) {
        // A missing or non-numeric id is only printed and leaves 0, which is still passed to the
        // loader.
        long id = 0;
        try {
            id = data.getLong("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback turns the loader's (article, error) pair into a success or failure result
        // for the page.
        ArticleWebViewManager.getInstance().loadArticleAsync(id, ArticleWebViewManager.ContentType.ARTICLE, (article, errorMsg) -> {
            if (article != null) {
                handler.complete(ResultForJs.newSuccessInstance(article));
            } else {
                handler.complete(ResultForJs.newFailureInstance(errorMsg));
            }
        });
    }

    /**
     * Forces the next successful renderFinish to fetch the article from the cache even if its id
     * matches the one held.
     */
    public void resetRenderedArticle() {
        this.renderedArticle = null;
    }

    @JavascriptInterface
    public void renderFinish(JSONObject data) {
        AppContext.getMainHandler().post(() -> {
            // optLong and optBoolean yield 0 and false for absent keys, so a malformed message
            // records a failed render of id 0, which setRenderArticleListener will not replay.
            long articleId = data.optLong("articleId");
            boolean isSuccess = data.optBoolean("isSuccess");
            AppLogger.log(">>>>> finished rendering: %d, %s", articleId, data);
            renderSucceeded = isSuccess;
            lastRenderedArticleId = articleId;
            // The cache is consulted only on success and only when the held article is missing or
            // has another id; a failed render keeps the previous article, but notifyRenderResult
            // still reports failure because renderSucceeded is false.
            if (isSuccess && (renderedArticle == null || renderedArticle.id != articleId)) {
                renderedArticle = ArticleWebViewManager.getInstance().getCachedArticle(articleId);
            }
            // Non-release builds show a toast with 1 or 0 for success and whether an article was
            // found.
            if (!AppContext.isRelease()) {
                ToastUtils.showShort(String.format("render finished:%d, article %s", isSuccess ? 1 : 0, renderedArticle != null ? "fine" : "null"));
            }
            // Without a listener the result stays pending for setRenderArticleListener to deliver.
            if (renderArticleListener != null) {
                notifyRenderResult();
            }
        });
    }

    @JavascriptInterface
    public void setState(JSONObject data) {
        AppLogger.log(">>>>> call java setState: %s", data);
        // With no audio listener the message is only logged and never parsed.
        if (audioListener != null) {
            ArticleStateArgs args = GsonListStore.gson.fromJson(data.toString(), ArticleStateArgs.class);
            if (args != null && args.audio != null) {
                // The listener is read again inside the posted runnable because it may have been
                // cleared between the check above and the runnable's execution.
                AppContext.post(() -> {
                    ArticleWebView.AudioListener listener = audioListener;
                    if (listener != null) {
                        listener.onUpdateAudioState(args.audio.audioPlay, args.audio.currentTime);
                    }
                });
            }
        }
    }

    /**
     * Success needs both the flag and a cached article, so a successful render whose article was
     * not in the cache is reported as a failure. Callers check the listener for null first, and
     * resetting id and flag afterwards delivers each result at most once.
     */
    private void notifyRenderResult() {
        if (renderSucceeded && renderedArticle != null) {
            renderArticleListener.onRenderSucceeded(lastRenderedArticleId, renderedArticle);
        } else {
            renderArticleListener.onRenderFailed(lastRenderedArticleId);
        }
        lastRenderedArticleId = 0;
        renderSucceeded = false;
    }

    @JavascriptInterface
    public void syncRenderedArticleIdList(JSONObject data, CompletionHandler handler) {
        // Built by hand instead of through ResultForJs: code is always 200, msg empty, and data
        // holds the manager's cached ids.
        JsonObject response = new JsonObject();
        response.addProperty("code", 200);
        response.addProperty("msg", "");
        response.add("data", ArticleWebViewManager.getInstance().getCachedIdsJson());
        handler.complete(response);
    }

    @JavascriptInterface
    public void onRegisterEvent(JSONObject data) {
        String event = data.optString("event");
        AppLogger.log(" >>>>>> on register event:%s", event);
        // Only the setArticle event sets the flag and reaches the listener; any other event name
        // is only logged.
        if ("setArticle".equals(event)) {
            AppContext.getMainHandler().post(() -> {
                articleEventRegistered = true;
                if (jsRegisterEventListener != null) {
                    jsRegisterEventListener.onRegisterEvent(event);
                }
            });
        }
    }

    @JavascriptInterface
    public void retryPublishArticle(JSONObject data) {
        long articleId = data.optLong("articleId");
        // 0, which optLong returns for a missing key, is treated as no article and ignored.
        if (articleId != 0) {
            ArticlePublishManager.getInstance().retryPublishById(articleId);
        }
    }

    @JavascriptInterface
    public void follow(JSONObject data, CompletionHandler<ResultForJs> handler) {
        // A logged-out user is sent to the login screen and the method returns without contacting
        // the follow manager.
        if (!UserSession.getInstance().isLoggedIn()) {
            ActivityNavigator.startLoginActivity(AppContext.getContext());
            return;
        }
        // userId defaults to -1 and follow to false, so only positive ids send a request and a
        // missing follow flag means unfollow.
        final long userId = data.optLong("userId", -1);
        boolean follow = data.optBoolean("follow", false);
        if (userId > 0) {
            // On an OK response the new follow status is returned to the page and posted on the
            // event bus with the user id; a non-OK response completes with the response message.
            FollowManager.getInstance().follow(follow, userId).subscribe((Consumer<Response<Integer>>) response -> {
                JsonObject result = new JsonObject();
                if (response.isOK()) {
                    result.addProperty("followStatus", response.data);
                    EventBus.getDefault().post(new FollowStatusEvent(userId, 3, response.data));
                }
                handler.complete(response.isOK() ? ResultForJs.newSuccessInstance(result) : ResultForJs.newFailureInstance(response.message));
            }, throwable -> {
                handler.complete(ResultForJs.newFailureInstance(throwable.getMessage()));
                ToastUtils.showShort(String.format("%s失败", follow ? "关注" : "取消关注"));
                throwable.printStackTrace();
            });
        }
    }

    @JavascriptInterface
    public void navigateToUserCenter(JSONObject data) {
        final long userId = data.optLong("userId", -1);
        // Missing or non-positive ids are ignored; the user screen is started from the current top
        // activity.
        if (userId > 0) {
            ActivityNavigator.startUserActivity(ActivityManager.getInstance().getTopActivity(), userId);
        }
    }

    @JavascriptInterface
    public void previewImage(JSONObject data) {
        if (data == null) return;
        JSONArray jsonArray = data.optJSONArray("imageUrls");
        // Absent or empty imageUrls opens nothing; index defaults to 0 and is passed to the
        // preview as given.
        if (jsonArray == null || jsonArray.length() == 0) return;
        final int index = data.optInt("index", 0);
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // optString turns each entry, whatever its JSON type, into a string.
            images.add(jsonArray.optString(i));
        }
        ActivityNavigator.startPreview(AppContext.getContext(), images, index, null);
    }

    @JavascriptInterface
    public void onTagClick(JSONObject data, CompletionHandler<ResultForJs> handler) {
        if (data != null) {
            int id = data.optInt("id", -1);
            String name = data.optString("name", "");
            int isUserTag = data.optInt("isUserTag", 0);
            // Needs both an id other than -1 and a non-empty name; isUserTag defaults to 0.
            if (id != -1 && !TextUtils.isEmpty(name)) {
                HashTagInfo info = new HashTagInfo(id, name, isUserTag);
                ActivityNavigator.openHashTag(AppContext.getContext(), info);
            }
        }
    }

    @JavascriptInterface
    public void onSayingLongClick(JSONObject data, CompletionHandler<ResultForJs> handler) {
        handleSayingClick(data, true, handler);
    }

    @JavascriptInterface
    public void onSayingClick(JSONObject data, CompletionHandler<ResultForJs> handler) {
        handleSayingClick(data, false, handler);
    }

    /**
     * Shared by click and long click; the flag tells the listener which one happened, and the
     * handler is passed along so the listener can answer the page.
     */
    private void handleSayingClick(JSONObject data, boolean isLongClick, CompletionHandler<ResultForJs> handler) {
        if (data == null) {
            return;
        }
        Article.Sentence sentence = null;
        JSONObject sentenceJsonObject = data.optJSONObject("sentence");
        if (sentenceJsonObject != null) {
            // A sentence that fails to parse is logged and left null, and the listener is still
            // called with null.
            try {
                String sentenceStr = sentenceJsonObject.toString();
                Gson gson = new Gson();
                sentence = gson.fromJson(sentenceStr, Article.Sentence.class);
            } catch (Exception e) {
                AppLogger.log(Log.getStackTraceString(e));
            }
        }
        // optString gives an empty string when createShareCardUrl is absent.
        String url = data.optString("createShareCardUrl");
        AppLogger.log("handleSayingClickData, sentence: " + (sentence == null ? "" : sentence.toString()) + "  ,createShareCardUrl: " + url);
        if (onSayingClickListener != null) {
            onSayingClickListener.onSayingClick(isLongClick, sentence, url, handler);
        }
    }

    @JavascriptInterface
    public void isUserAlreadyLogin(JSONObject data, CompletionHandler<ResultForJs> handler) {
        boolean isLogin = UserSession.getInstance().isLoggedIn();
        JsonObject response = new JsonObject();
        response.addProperty("isAlreadyLogin", isLogin);
        handler.complete(ResultForJs.newSuccessInstance(response));
    }

    @JavascriptInterface
    public void readyForPreRender(JSONObject data) {
    }

    public void setWebViewDisplayHeight(int webViewDisplayHeight) {
        this.webViewDisplayHeight = webViewDisplayHeight;
    }

    @JavascriptInterface
    public void loadNativeUIInfo(JSONObject data, CompletionHandler<ResultForJs> handler) {
        NativeUIInfo nativeUIInfo = new NativeUIInfo();
        // The page receives the height in dp, converted from the pixels stored by
        // setWebViewDisplayHeight.
        nativeUIInfo.webViewDisplayHeight = DensityUtil.px2dp(webViewDisplayHeight);
        handler.complete(ResultForJs.newSuccessInstance(nativeUIInfo));
    }

    /**
     * Receives the parsed sentence, the share-card url and the page's handler; whatever the
     * implementation completes on that handler is what the page gets back.
     */
    public interface OnSayingClickListener {
        void onSayingClick(boolean isLongClick, Article.Sentence sentence, String data, CompletionHandler<ResultForJs> handler);
    }

    /**
     * Called on the main thread with the event name, which in this class is only setArticle.
     */
    public interface JsRegisterEventListener {
        void onRegisterEvent(String event);
    }
}
