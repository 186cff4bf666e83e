/*
 * Keeps a small pool of WebViews that preload the detail-page template while attached behind the
 * current activity's content, so a note or moment can be pushed into one before its screen opens.
 * Note data is fetched through the API on an IO thread and delivered on the main thread. It is
 * kept in a memory cache whose load order is tracked to cap it at 300 ids, and is handed to
 * listeners queued per id, so concurrent requests for one id share a single fetch. Rendering waits
 * until the page has registered its "setArticle" handler, then calls "setArticle" or "setMoment"
 * with the data. displayArticle prepares the pool's tail view, obtainWebView removes that view for
 * a screen, and recycleWebView returns it or destroys it. EventBus events clear the cache on
 * login, logout or a template change, and patch counts in cached entries.
 */
package com.draratro.android.article.cache;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.dsbridge.DWebView;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.MomentInfo;
import com.draratro.android.event.IdentifiedEvent;
import com.draratro.android.event.ShareEvent;
import com.draratro.android.event.StatusEvent;
import com.draratro.android.exception.ResourceNotFoundException;
import com.draratro.android.follow.FollowStatusEvent;
import com.draratro.android.guide.GuideManager;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.CommonParams;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.res.ResManager;
import com.draratro.android.res.SnapshotRef;
import com.draratro.android.utils.GsonListStore;
import com.melbelio.easylib.manager.ActivityManager;
import com.gallavik.pin.MainActivity;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 管理预渲染的笔记详情WebView池，以及笔记数据的缓存和加载
 */
public class ArticleWebViewManager {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile ArticleWebViewManager instance = null;

    /**
     * Chooses both the API call (article or moment detail) and the JS handler name used when a
     * load fails.
     */
    @IntDef({ContentType.ARTICLE, ContentType.MOMENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentType {
        int ARTICLE = 0;
        int MOMENT = 1;
    }

    /**
     * URL loaded into every pooled WebView. It comes from ResManager.getDetailPagePath, and a null
     * path keeps the previous value.
     */
    private String templateUrl;

    /**
     * Ids in load order, oldest at the head, filled only by onArticleLoaded. Entries stored
     * through cacheAndLoad or putCachedArticle are not listed here, so the 300 cap never evicts
     * them.
     */
    private final LinkedList<Long> cachedArticleIds = new LinkedList<>();
    private final Map<Long, BaseArticleInfo> articleCache = new ArrayMap<>();
    /**
     * A key here means a fetch for that id is in flight, and its list holds the callers waiting
     * for it. The map object is also the lock that guards cache updates.
     */
    private final Map<Long, List<LoadArticleListener>> loadListeners = new ConcurrentHashMap<>();
    /**
     * Last error message per id. A later successful load removes it, and obtainWebView reports it
     * to its listener.
     */
    private final Map<Long, String> loadErrors = new ConcurrentHashMap<>();
    /**
     * Ids with a non-positive value or that failed with ResourceNotFoundException; nothing shown
     * here removes them.
     */
    private final Set<Long> notFoundIds = new ArraySet<>();
    /**
     * Ids with a request in flight. They are added before the request and removed in both the
     * success and the error callback.
     */
    private final Set<Long> loadingIds = CollectionUtil.newSet();

    /**
     * New views are added at the head. The tail is the view that displayArticle prepares and
     * obtainWebView hands out.
     */
    private final LinkedList<ArticleWebView> webViewPool = new LinkedList<>();

    /**
     * On success from loadArticleAsync the error is null, while a cache hit in renderArticle
     * passes an empty string. On failure the info is null.
     */
    public interface LoadArticleListener {
        void onLoadArticle(BaseArticleInfo baseArticleInfo, String errorMsg);
    }

    /**
     * Checks without the lock first, then again inside it, so only the first callers pay for
     * synchronization.
     */
    public static ArticleWebViewManager getInstance() {
        if (null == instance) {
            synchronized (ArticleWebViewManager.class) {
                if (null == instance) {
                    instance = new ArticleWebViewManager();
                }
            }
        }
        return instance;
    }

    public ArticleWebViewManager() {
        // Registration is what makes the @Subscribe methods below receive events.
        EventBus.getDefault().register(this);
        // Must run before ensureWebViewPool, because each new view loads templateUrl.
        setTemplateUrl(ResManager.getDetailPagePath());
        ensureWebViewPool();
    }

    /**
     * 关注状态更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowStatusEvent event) {
        // Only status 3 goes further.
        if (event == null || event.status != 3) return;
        Iterator<BaseArticleInfo> iterator = articleCache.values().iterator();
        // Advances through cached entries until one whose author id equals event.userId, or the
        // end. The body does nothing.
        while (iterator.hasNext() && iterator.next().userInfo.userId != event.userId) {
        }
    }

    /**
     * 维持缓存池中最少的WebView数量，在保证这几个WebView渲染模板内容
     */
    private void ensureWebViewPool() {
        // Tops the pool up to two views. Adding at the head leaves an already prepared tail view
        // next in line.
        while (webViewPool.size() < 2) {
            ArticleWebView webView = ArticleWebView.create(AppContext.getContext(), new ArticleJsAPI());
            WebSettings settings = webView.getSettings();
            if (settings != null) {
                // Appends the app's own user-agent string to the WebView default.
                settings.setUserAgentString(settings.getUserAgentString() + " " + CommonParams
                        .getUserAgent());
            }
            // With a null activity the view goes to the window chosen by findTopActivity.
            attachToActivity(webView, null);
            webView.loadUrl(templateUrl);
            webViewPool.addFirst(webView);
            AppLogger.d(">>>>> created new webview: %d, %s", webViewPool.size(), webView);
        }
    }

    /**
     * 查看池中的最后一个WebView
     */
    private ArticleWebView peekWebView() {
        // Refilling first means getLast never meets an empty list.
        ensureWebViewPool();
        return webViewPool.getLast();
    }

    /**
     * 从缓存池中取一个WebView
     */
    private ArticleWebView takeWebView() {
        // After a take the pool may hold one view. The next peek or take refills it to two.
        ensureWebViewPool();
        return webViewPool.removeLast();
    }

    private void setTemplateUrl(String templateUrl) {
        if (null != templateUrl) {
            this.templateUrl = templateUrl;
            // A new template clears the id list used for eviction, and articleCache with it, so
            // no entry is left outside the size limit.
            cachedArticleIds.clear();
            // Cleared under the same lock that loadArticleAsync uses to read the cache.
            synchronized (loadListeners) {
                articleCache.clear();
            }
        }
    }

    /**
     * Without a listener, a cache hit returns at once. A miss only starts the fetch, whose result
     * fills the cache.
     */
    public void preloadArticle(long articleId) {
        loadArticleAsync(articleId, ContentType.ARTICLE, null);
    }

    public void preloadMoment(long momentId) {
        loadArticleAsync(momentId, ContentType.MOMENT, null);
    }

    /**
     * 缓存笔记，并且将笔记内容渲染到预渲染的WebView中
     * thread: UI thread
     */
    public void cacheAndLoad(BaseArticleInfo articleInfo, @ContentType int type) {
        // Storing first makes renderArticle find the entry and render without a network call.
        synchronized (articleCache) {
            articleCache.put(articleInfo.id, articleInfo);
        }
        displayArticle(articleInfo.id, type);
    }

    /**
     * 当笔记数据准备好之后，异步显示笔记内容
     * thread: UI thread
     */
    public void displayArticle(long articleId, @ContentType int type) {
        // Pool and view calls below must run on the main looper; any other thread fails here at
        // once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("willDisplayArticle cannot be called from non-UI " +
                    "thread");
        }

        AppLogger.d(">>>>>>> will display article: %d", articleId);

        // Peeks rather than takes: the view stays at the pool tail marked with this id, so a later
        // obtainWebView for the same id finds it ready and skips a second render.
        ArticleWebView webView = peekWebView();
        webView.setRenderedArticle(articleId);
        webView.resetArticle();

        setArticleWhenReady(articleId, type, webView, null);
    }

    private void setArticleWhenReady(long articleId, @ContentType int type, ArticleWebView
            preRenderedWebView, LoadArticleListener listener) {
        // If the page has already registered its handler, rendering happens now. Otherwise it is
        // deferred until the JS side reports a registration.
        if (preRenderedWebView.isSetArticleEventRegistered()) {
            AppLogger.d(">>>>>>> setArticle event registered");
            renderArticle(articleId, type, preRenderedWebView, listener);
        } else {
            AppLogger.d(">>>>>>> setArticle event not registered");
            preRenderedWebView.setJsEventRegisterListener(
                    eventName -> onSetArticleEvent(articleId, type, preRenderedWebView,
                            listener, eventName)
            );
        }
    }

    private void onSetArticleEvent(long articleId, @ContentType int type, ArticleWebView
            preRenderedWebView, LoadArticleListener listener, String eventName) {
        // Moments also wait for the "setArticle" registration. Other event names are ignored.
        if ("setArticle".equals(eventName)) {
            renderArticle(articleId, type, preRenderedWebView, listener);
        }
    }

    public void renderArticle(long articleId, @ContentType int type, ArticleWebView
            preRenderedWebView, LoadArticleListener listener) {
        // A cache hit renders synchronously and reports an empty error string. A miss goes through
        // loadArticleAsync, which may join a fetch already running.
        BaseArticleInfo articleInfo = articleCache.get(articleId);
        if (articleInfo != null) {
            AppLogger.d(">>>>>> render with cached article");
            renderToWebView(articleInfo, preRenderedWebView);
            if (null != listener) {
                listener.onLoadArticle(articleInfo, "");
            }
        } else {
            loadArticleAsync(articleId, type, (article, errorMsg) -> {
                onArticleFetched(listener, preRenderedWebView, type, article, errorMsg);
            });
        }
    }

    private void onArticleFetched(LoadArticleListener listener, ArticleWebView
            preRenderedWebView, int type, BaseArticleInfo article, String errorMsg) {
        // The listener is told before the page is updated.
        if (null != listener) {
            listener.onLoadArticle(article, errorMsg);
        }

        if (article != null) {
            renderToWebView(article, preRenderedWebView);
        } else {
            // On failure the page still gets a call: a minimal object whose publishState is 0,
            // sent to the handler matching the type.
            JsonObject content = new JsonObject();
            content.addProperty("publishState", 0);
            if (type == ContentType.ARTICLE) {
                preRenderedWebView.callHandler( "setArticle",
                        new Object[]{content});
            } else if (type == ContentType.MOMENT) {
                preRenderedWebView.callHandler("setMoment",
                        new Object[]{content});
            }
        }
    }

    public void renderToWebView(BaseArticleInfo articleInfo, DWebView webView) {
        // MomentInfo is tested first. An object of neither type makes no call.
        if (articleInfo instanceof MomentInfo) {
            AppLogger.d("setMoment:" + articleInfo.toString());
            webView.callHandler("setMoment", new Object[]{articleInfo});
        } else if (articleInfo instanceof Article) {
            Article article = ((Article) articleInfo);
            if (GuideManager.getInstance().isLikeGuideShown()) {
                // Mutates the cached Article itself, so the sentenceGuide flag stays on that entry
                // for later renders.
                if (article.extra == null) {
                    article.extra = new HashMap<>();
                }
                article.extra.put("sentenceGuide", String.valueOf(1));
            }
            AppLogger.d("setArticle: " + articleInfo.toString());
            webView.callHandler("setArticle",
                    new Object[]{articleInfo});
        }
    }

    /**
     * 获取一个预渲染WebView，将其从预渲染WebView池中移除
     */
    @MainThread
    public ArticleWebView obtainWebView(long articleId, @ContentType int type, LoadArticleListener listener) {
        // Takes the same tail view that displayArticle may already have prepared.
        ArticleWebView webView = takeWebView();
        AppLogger.d("obtain a WebView for articleId:%d, %s", articleId, webView);

        // Read before being overwritten. If it already equals articleId, the view was prepared by
        // displayArticle and no second render is started.
        long renderedArticleId = webView.getRenderedArticleId();
        webView.setRenderedArticle(articleId);
        webView.setUsed(true);
        webView.setVisibility(View.VISIBLE);

        if (renderedArticleId != articleId) {
            setArticleWhenReady(articleId, type, webView, listener);
        } else if (listener != null) {
            // Reports whatever is cached and any stored error for this id at this moment, without
            // starting a load.
            listener.onLoadArticle(articleCache.get(articleId), loadErrors.get(articleId));
        }

        return webView;
    }

    /**
     * 回收一个WebView，如果回收池已经达到上限，则直接将WebView销毁
     *
     * @param webView
     */
    @MainThread
    public void recycleWebView(ArticleWebView webView) {
        // A view with no parent is left alone: neither pooled nor destroyed.
        if (webView.getParent() == null) return;

        // Id 0 marks a blank view. The insertion search below relies on it.
        webView.setRenderedArticle(0);
        webView.resetArticle();
        webView.setUsed(false);

        // Pools under three views take the view back. Otherwise it is destroyed.
        if (webViewPool.size() < 3) {
            attachToActivity(webView, null);
            // Loads the template when the view's current URL is not a suffix of templateUrl, for
            // example after a template change. Otherwise the same page is reloaded.
            if (!templateUrl.endsWith(webView.getUrl())) {
                webView.loadUrl(templateUrl);
                AppLogger.d(">>>>>>> reload template url: %s", templateUrl);
            } else {
                webView.reload();
            }

            // 从尾部向前跳过已渲染笔记的WebView，将回收的WebView插入到它们前面
            int index = webViewPool.size() - 1;
            if (index >= 0) {
                // Starts after the last element so the first previous() returns the tail. Example:
                // pool [A(0), B(0), C(42)] gives index 2, C is rendered so index becomes 1, B
                // stops the loop, and the view is inserted at 2 as [A, B, new, C].
                ListIterator<ArticleWebView> it = webViewPool.listIterator(index + 1);
                while (it.hasPrevious() && it.previous().getRenderedArticleId() != 0) {
                    index--;
                }
            }

            // Index is -1 when the pool is empty or every view in it is rendered. The view then
            // goes to the head.
            if (index >= 0) {
                webViewPool.add(index + 1, webView);
                AppLogger.d("recycle a WebView to the cache tail, %s", webView);
            } else {
                webViewPool.addFirst(webView);
                AppLogger.d("recycle a WebView to the cache head, %s", webView);
            }
        } else {
            // 如果回收池已经达到上限，则直接将WebView销毁
            webView.destroy();
            AppLogger.d("drop a WebView when cache is full");
        }
    }

    /**
     * 将WebView添加到当前Activity的window中
     *
     * @param webView  WebView实例
     * @param activity 当前页面的activity实例，传null，使用默认的activity实例
     */
    private void attachToActivity(ArticleWebView webView, Activity activity) {
        // Any exception is printed and swallowed, so the view may stay detached.
        try {
            if (null == activity) {
                activity = findTopActivity();
            }

            ViewGroup decorView = null;
            if (null != activity) {
                decorView = (ViewGroup) activity.getWindow().getDecorView();
            }

            if (decorView != null) {
                // Already in this decor view: nothing changes. Otherwise it is detached from its
                // old parent first, because a view can have only one parent.
                if (webView.getParent() != decorView) {
                    ViewUtils.removeFromParent(webView);
                    ViewGroup.LayoutParams lp = webView.getLayoutParams();

                    // Keeps the width the view last laid out with. Index 0 places it beneath the
                    // decor view's existing children.
                    if (lp != null && webView.getWidth() > 0) {
                        lp.width = webView.getWidth();
                        decorView.addView(webView, 0, lp);
                    } else {
                        decorView.addView(webView, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Activity findTopActivity() {
        // A MainActivity anywhere in the activity list wins. findDisplayActivity is used only when
        // there is none.
        final Activity mainActivity = CollectionUtil.find(
                ActivityManager.getInstance().getActivities(),
                ArticleWebViewManager::isMainActivity
        );
        return (mainActivity == null) ? findDisplayActivity() : mainActivity;
    }

    private static boolean isMainActivity(Activity activity) {
        return activity instanceof MainActivity;
    }

    private Activity findDisplayActivity() {
        Activity result = ActivityManager.getInstance().getTopActivity();

        // When the top is an ArticleActivity, uses the entry just before the last in the list, if
        // the list has at least two.
        if (result instanceof ArticleActivity) {
            List<Activity> activities = ActivityManager.getInstance().getActivities();
            if (activities.size() >= 2) {
                result = activities.get(activities.size() - 2);
            }
        }

        return result;
    }

    /**
     * 访问缓存中的笔记：
     * <ol>
     * <li>从缓存中查找笔记</li>
     * <li>更新缓存中的笔记信息</li>
     * </ol>
     */
    public BaseArticleInfo getCachedArticle(long id) {
        // Plain lookup; it never starts a fetch.
        return articleCache.get(id);
    }

    public void putCachedArticle(BaseArticleInfo article) {
        // Not added to cachedArticleIds, so the 300 cap does not apply to it.
        articleCache.put(article.id, article);
    }

    public boolean isNotFound(long id) {
        return notFoundIds.contains(id);
    }

    public JsonElement getCachedIdsJson() {
        // Serialized in load order, oldest first.
        return GsonListStore.gson.toJsonTree(cachedArticleIds);
    }

    /**
     * Example: two calls for id 7 before the response arrives. The first creates the list and
     * fetches, and the second only adds its listener, so both are called from onArticleLoaded
     * after a single request.
     */
    void loadArticleAsync(long articleId, @ContentType int type, LoadArticleListener listener) {
        BaseArticleInfo article;

        synchronized (loadListeners) {
            article = articleCache.get(articleId);
            if (article != null) {
                if (null != listener) {
                    listener.onLoadArticle(article, null);
                }
                return;
            }

            // Ids zero or below are never requested. They are marked not found and fail at once
            // with the fixed message.
            if (articleId <= 0) {
                notFoundIds.add(articleId);
                if (null != listener) {
                    listener.onLoadArticle(null, "加载失败");
                }
                return;
            }

            boolean loadingExisted = true;
            List<LoadArticleListener> temp = loadListeners.get(articleId);
            if (null == temp) {
                loadingExisted = false;
                temp = new ArrayList<>();
                loadListeners.put(articleId, temp);
            }
            if (null != listener) {
                temp.add(listener);
            }
            // A fetch is already running for this id, so the queued listener just waits for it.
            if (loadingExisted) return;
        }

        // The request starts outside the lock. Types other than the two constants start no fetch.
        if (type == ContentType.ARTICLE) {
            fetchArticle(articleId);
        } else if (type == ContentType.MOMENT) {
            fetchMoment(articleId);
        }
    }

    private void fetchArticle(long articleId) {
        AppLogger.d(">>>>>>>> will load article: %d", articleId);
        loadingIds.add(articleId);
        // Runs on an IO thread, checkResponse filters the response, and both callbacks run on the
        // main thread.
        ApiManager.getInstance().getApiService().getArticle(articleId)
                .subscribeOn(Schedulers.io())
                .compose(RxSchedulers.checkResponse())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Response>) response -> onArticleResponse(articleId, response),
                        (Throwable throwable) -> onArticleError(articleId, throwable));
    }

    private void onArticleResponse(long articleId, com.draratro.android.http.Response response)
            throws Exception {
        // response.data is cast to BaseArticleInfo before caching.
        onArticleLoaded(articleId, (BaseArticleInfo) response.data);
    }

    private void onArticleError(long articleId, Throwable throwable) throws Exception {
        onArticleLoadFailed(articleId, throwable);
    }

    private void onArticleLoaded(long articleId, BaseArticleInfo article) {
        loadingIds.remove(articleId);
        synchronized (loadListeners) {
            articleCache.put(articleId, article);
            // Long.valueOf makes this remove(Object) rather than remove(int index). Removing and
            // re-adding moves a reloaded id to the tail.
            cachedArticleIds.remove(Long.valueOf(articleId));
            cachedArticleIds.addLast(articleId);
            loadErrors.remove(articleId);

            if (article instanceof MomentInfo) {
                AppLogger.d(">>>>>> cache moment: %d, %d, %d",
                        articleId, cachedArticleIds.size(), articleCache.size());
            } else if (article instanceof Article) {
                AppLogger.d(">>>>>> cache article: %d, %d, %d",
                        articleId, cachedArticleIds.size(), articleCache.size());
            }

            // Each load adds at most one id, so dropping one oldest id per load keeps the list at
            // 300. Example: the 301st distinct id evicts the first one and its cache entry.
            if (cachedArticleIds.size() > 300) {
                articleCache.remove(cachedArticleIds.removeFirst());
            }

            // Removing the list means the next request for this id starts a new fetch. Listeners
            // run while the lock is held.
            List<LoadArticleListener> listeners = loadListeners.remove(articleId);
            if (listeners != null && !listeners.isEmpty()) {
                for (LoadArticleListener i : listeners) {
                    i.onLoadArticle(article, null);
                }
            }
        }
    }

    private void onArticleLoadFailed(long articleId, Throwable throwable) {
        loadingIds.remove(articleId);
        synchronized (loadListeners) {
            // Only this exception marks the id as not found. Other errors just record a message.
            if (throwable instanceof ResourceNotFoundException) {
                notFoundIds.add(articleId);
            }

            String errorMsg = throwable.getMessage();
            // A throwable without a message falls back to the fixed failure text.
            if (errorMsg == null) {
                errorMsg = "加载失败";
            }
            loadErrors.put(articleId, errorMsg);

            List<LoadArticleListener> listeners = loadListeners.remove(articleId);
            if (listeners != null && !listeners.isEmpty()) {
                for (LoadArticleListener i : listeners) {
                    i.onLoadArticle(null, errorMsg);
                }
            }
        }
    }

    private void fetchMoment(long momentId) {
        AppLogger.d(">>>>>>>> will load moment: %d", momentId);
        loadingIds.add(momentId);
        ApiManager.getInstance().getApiService().getMomentDetail(momentId)
                .subscribeOn(Schedulers.io())
                .compose(RxSchedulers.checkResponse())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        (Consumer<Response>) response -> onMomentResponse(momentId, response),
                        (Throwable throwable) -> onMomentError(momentId, throwable)
                );
    }

    private void onMomentResponse(long momentId, com.draratro.android.http.Response response)
            throws Exception {
        onArticleLoaded(momentId, (BaseArticleInfo) response.data);
    }

    private void onMomentError(long momentId, Throwable throwable) throws Exception {
        onArticleLoadFailed(momentId, throwable);
    }

    /**
     * Counts ids with a request in flight, articles and moments alike.
     */
    public int getLoadingCount() {
        return loadingIds.size();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResourceUpdate(SnapshotRef snapshot) {
        // Only this snapshot id changes the template. Pooled views keep their loaded page until
        // recycleWebView reloads them.
        if ("qx_detail_page".equals(snapshot.snapshotId)) {
            AppLogger.i("updated resource: %s", snapshot.snapshotId);
            setTemplateUrl(ResManager.getDetailPagePath());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogin(LoginEvent event) {
        AppLogger.d("onUserLogin");
        // Drops cached data only. The id list, error messages and not-found ids stay.
        synchronized (loadListeners) {
            articleCache.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogout(LogoutEvent event) {
        AppLogger.d("onUserLogout");
        // Same as login: only the cached data is dropped.
        synchronized (loadListeners) {
            articleCache.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeCountUpdate(StatusEvent status) {
        // Type 7 carries a new like count in status, with sequence as the id. Example: cached
        // count 10 and status 11 sets isLiked to 1 and the count to 11, while an equal count
        // leaves isLiked unchanged.
        if (status.type == 7) {
            BaseArticleInfo article = articleCache.get(status.sequence);
            if (article != null) {

                if (status.status > article.likeCount) {
                    article.isLiked = 1;
                } else if (status.status < article.likeCount) {
                    article.isLiked = 0;
                }

                article.likeCount = status.status;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareSucceeded(ShareEvent event) {
        // Only resultCode 1 increases shareCount of the entry keyed by bizId.
        if (event.resultCode == 1) {
            BaseArticleInfo article = articleCache.get(event.bizId);
            if (article != null) {
                article.shareCount++;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishCommentSucceeded(IdentifiedEvent event) {
        // Only events without an extra id increase commentCount of the cached entry for targetId.
        if (!event.hasExtraId()) {
            BaseArticleInfo article = articleCache.get(event.targetId);
            if (article != null) {
                article.commentCount++;
            }
        }
    }
}
