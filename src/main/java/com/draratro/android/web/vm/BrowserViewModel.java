/*
 * Serves the JavaScript bridge of a browser page: it sends page-issued HTTP requests through
 * OkHttp, starts social shares and reports how they ended, writes base64 content to files, and
 * keeps the page's view state. Each handle method takes JSON args and a CompletionHandler and
 * replies through that handler, either at once on bad input or later from a network, IO or share
 * callback. A share stores its handler in mShareHandler, binds the ShareInfo and fires events for
 * the UI. The outcome returns through mShareListener or an EventBus ShareEvent, and both paths end
 * in notifyShareResult on the stored handler. The EventBus registration made in the constructor is
 * removed in onDestroy.
 */
package com.draratro.android.web.vm;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.Gson;
import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialListener;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.event.ShareEvent;
import com.draratro.android.http.HttpClientManager;
import com.draratro.android.http.JsonBody;
import com.draratro.android.log.AppLogger;
import com.draratro.android.app.AppContext;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.MediaTypeUtil;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;
import com.gallavik.pin.module.share.PlatformInfo;
import com.gallavik.pin.module.share.ShareHelper;
import com.gallavik.pin.module.share.ShareInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class BrowserViewModel extends BaseViewModel {

    /**
     * Accepted sharePlatform names; the input is upper-cased before matching, so "weixin" selects
     * WEIXIN.
     */
    private static final String QQ = "QQ";
    private static final String QQ_ZONE = "QQ_ZONE";
    private static final String WEIXIN = "WEIXIN";
    private static final String WEIXIN_MOMENT = "WEIXIN_MOMENT";
    private static final String WEIBO = "WEIBO";

    public static final String KEY_BIZ_ID = "key_biz_id";
    public static final String KEY_BIZ_TYPE = "key_biz_type";
    public static final String KEY_SHARE_INFO = "key_share_info";
    /**
     * Event names passed to fireEvent: OPEN_SHARE_PAGE when no platform is named, PLATFORM_INFO
     * when one is, SHARE_INFO for each accepted share, and SHARE_COMPLETE on listener success.
     */
    public static final String VM_EVENT_OPEN_SHARE_PAGE = "vm_event_share";
    public static final String VM_EVENT_PLATFORM_INFO = "vm_event_platform_info";
    public static final String VM_EVENT_SHARE_INFO = "vm_event_share_info";
    public static final String VM_EVENT_SHARE_COMPLETE = "vm_event_share_complete";

    private Gson mGson;
    /**
     * Holds the handler of the latest handleShare; a newer share replaces it, so only the most
     * recent page call receives a result.
     */
    private CompletionHandler<ResultForJs> mShareHandler; //分享回调
    private SocialListener<ShareInfo> mShareListener;

    public BrowserViewModel(@NonNull Application application) {
        super(application);
        initShareListener();
        // Paired with the unregister call in onDestroy; while registered, onShareEvent receives
        // ShareEvents on the main thread.
        EventBus.getDefault().register(this);
        mGson = new Gson();
    }

    /**
     * handle js request
     */
    public void handleJSRequest(JSONObject args, CompletionHandler<ResultForJs> handler) {
        AppLogger.debug("handleJSRequest " + args);
        // createRequestBuilder has already completed the handler whenever it returns null, so
        // returning here sends no second reply.
        final Request.Builder requestBuilder = createRequestBuilder(args, handler);
        if (requestBuilder == null) {
            return;
        }

        // The call is enqueued asynchronously, so both callbacks run on OkHttp's thread rather
        // than the main thread, and handler.complete is called from there.
        HttpClientManager.getInstance().getUncachedClient().newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.error(Log.getStackTraceString(e));
                handler.complete(ResultForJs.newFailureInstance(Log.getStackTraceString(e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppLogger.debug("onResponse");
                // Any HTTP status counts as bridge success: a 404 reaches JS as a success carrying
                // code 404. Calling string() reads the whole body and closes it.
                handler.complete(ResultForJs.newSuccessInstance(
                        new ResultForJs.HttpResponse(response.code(), response.body().string(),
                                response.headers())));
            }

        });
    }


    /**
     * 初始化分享监听
     */
    private void initShareListener() {
        mShareListener = new SocialListener<ShareInfo>() {

            @Override
            public void onComplete(Platform platform, ShareInfo data) {
                onShareSuccess(platform, data);
            }

            public void onShareSuccess(Platform platform, ShareInfo data) {
                AppLogger.debug("%s share onComplete ", platform.name());
                fireEvent(VM_EVENT_SHARE_COMPLETE);
                // A completed share is reported as a successful request with result true and an
                // empty message.
                notifyShareResult(true, true, "");
                // 打入统计参数
                if (data.extraShareInfo != null && !CollectionUtil.isEmpty(data.extraShareInfo.args)) {
                    StatUtil.StatEventBuilder builder = StatUtil.modelEvent("share_model", "share_suc");
                    for (Map.Entry<String, String> entry : data.extraShareInfo.args.entrySet()) {
                        builder.putString(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                    builder.report();
                }

            }

            @Override
            public void onError(Platform platform, String errMsg) {
                AppLogger.error("%s share onError,errMsg = %s", platform.name(), errMsg);
                // Errors show a toast but still reply through the success channel with result
                // false and the error text; onCancel does the same without a toast.
                ToastUtils.showShortRes(R.string.share_result_failure);
                notifyShareResult(true, false, errMsg);
            }

            @Override
            public void onCancel(Platform platform) {
                AppLogger.debug("%s share onCancel ", platform.name());
                notifyShareResult(true, false, "share onCancel");
            }
        };
    }

    public SocialListener<ShareInfo> getShareListener() {
        return mShareListener;
    }

    /**
     * Checks run in order: url and method present, url parses, method is get or post. Each failure
     * completes the handler with a message and returns null.
     */
    private Request.Builder createRequestBuilder(JSONObject args, CompletionHandler<ResultForJs> handler) {
        String url = args.optString("url");
        String method = args.optString("method");
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(method)) {
            handler.complete(ResultForJs.newFailureInstance("url or method is null"));
            return null;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            handler.complete(ResultForJs.newFailureInstance("url is invalid"));
            return null;
        }

        Request.Builder requestBuilder = new Request.Builder();
        JSONObject header = args.optJSONObject("header");
        String contentType = null;
        if (header != null) {
            Iterator<String> keys = header.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = header.optString(key);
                // Content-Type is not added as a header; it only chooses between a JSON body and a
                // form body for POST, and FormBody sets its own type.
                if ("Content-Type".equalsIgnoreCase(key)) {
                    contentType = value;
                } else {
                    requestBuilder.addHeader(key, value);
                }
            }
        }

        // Missing data is treated as an empty object, so the loops below add nothing.
        JSONObject mData = args.optJSONObject("data");
        if (mData == null) {
            mData = new JSONObject();
        }
        // One iterator serves whichever branch runs; the JSON POST branch never reads it.
        Iterator<String> keys = mData.keys();

        if ("get".equalsIgnoreCase(method)) {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            while (keys.hasNext()) {
                String name = keys.next();
                String value = mData.optString(name);
                builder.addQueryParameter(name, value);
            }
            requestBuilder.url(builder.build());
            requestBuilder.get();
        } else if ("post".equalsIgnoreCase(method)) {
            // Only an exact, case-insensitive "application/json" selects the raw JSON body;
            // "application/json; charset=utf-8" falls through to form encoding.
            if ("application/json".equalsIgnoreCase(contentType)) {
                String json = mData.toString();
                requestBuilder.post(JsonBody.create(json));
            } else {
                FormBody.Builder builder = new FormBody.Builder();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = mData.optString(key);
                    builder.add(key, value);
                }
                requestBuilder.post(builder.build());
            }
            requestBuilder.url(httpUrl);
        } else {
            // Any other method, such as "PUT", completes with "PUT not support".
            handler.complete(ResultForJs.newFailureInstance(String.format(Locale.CHINA, "%s not support", method)));
            return null;
        }

        return requestBuilder;
    }

    public void handleShare(JSONObject args, CompletionHandler<ResultForJs> handler) {
        AppLogger.debug("handleShare args: " + args);

        String platform = args.optString("sharePlatform");
        String shareType = args.optString("shareType");
        // optInt and optLong give 0 when the key is absent.
        int bizType = args.optInt("bizType");
        long bizId = args.optLong("bizId");
        JSONObject extraObject = args.optJSONObject("extraShareInfo");
        Map<String, String> shareMap = null;
        try {
            if (extraObject != null) {
                // getJSONObject throws when "args" is missing or is not an object; the catch below
                // leaves shareMap null, and the share goes ahead without stat args.
                JSONObject argObject = extraObject.getJSONObject("args");
                if (argObject != null) {
                    shareMap = mGson.fromJson(argObject.toString(), Map.class);
                }
            }
        } catch (Exception e) {
            AppLogger.debug(Log.getStackTraceString(e));
            shareMap = null;
        }
        ShareInfo shareInfo = null;
        // "image" needs no further fields, "link" requires shareUrl and title, and any other
        // shareType leaves shareInfo null.
        if ("image".equalsIgnoreCase(shareType)) {
            String imageUrl = args.optString("imageUrl");
            shareInfo = ShareHelper.createImageShareInfo(bizType, imageUrl, bizId, shareMap);
        } else if ("link".equalsIgnoreCase(shareType)) {
            String shareUrl = args.optString("shareUrl");
            String title = args.optString("title");
            String content = args.optString("description");
            if (TextUtils.isEmpty(shareUrl) || TextUtils.isEmpty(title)) {
                handler.complete(ResultForJs.newFailureInstance("shareUrl or title is null"));
                return;
            }
            shareInfo = ShareHelper.createShareInfo(bizType, shareUrl, title, content, bizId, shareMap);
        }

        if (shareInfo == null) {
            handler.complete(ResultForJs.newFailureInstance("shareType not support"));
            return;
        }

        // The handler is stored and the ShareInfo bound before any event fires; onShareEvent later
        // matches results against this binding.
        mShareHandler = handler;
        bind(KEY_SHARE_INFO, shareInfo);
        fireEvent(VM_EVENT_SHARE_INFO, shareInfo);

        if (TextUtils.isEmpty(platform)) {
            fireEvent(VM_EVENT_OPEN_SHARE_PAGE, shareInfo);
        } else {
            PlatformInfo platformInfo = createPlatformInfo(platform);
            if (platformInfo == null) {
                handler.complete(ResultForJs.newFailureInstance("platform not support"));
                return;
            }

            fireEvent(VM_EVENT_PLATFORM_INFO, platformInfo);
        }
    }

    private PlatformInfo createPlatformInfo(String platform) {
        // Maps a name to its Platform value, icon and label; for example, "weixin_moment" gives
        // WECHAT_MOMENT.
        switch (platform.toUpperCase()) {
            case QQ:
                return new PlatformInfo(Platform.QQ,
                        R.drawable.ic_qq,
                        getString(R.string.platform_qq));

            case QQ_ZONE:
                return new PlatformInfo(Platform.QZONE,
                        R.drawable.ic_qzone,
                        getString(R.string.platform_qzone));

            case WEIXIN:
                return new PlatformInfo(Platform.WECHAT,
                        R.drawable.ic_wechat,
                        getString(R.string.platform_wechat));

            case WEIXIN_MOMENT:
                return new PlatformInfo(Platform.WECHAT_MOMENT,
                        R.drawable.ic_wechat_moment,
                        getString(R.string.platform_wechat_moment));

            case WEIBO:
                return new PlatformInfo(Platform.WEIBO,
                        R.drawable.ic_weibo,
                        getString(R.string.platform_weibo));
            default:
                return null;
        }
    }

    // 处理业务类型
    public void handleBizType(JSONObject args, CompletionHandler<ResultForJs> handler){}

    /**
     * 处理保存文件操作
     * @param args args
     * @param handler callback
     */
    @SuppressLint("CheckResult")
    public void handleSaveFile(JSONObject args, CompletionHandler<ResultForJs> handler) {
        AppLogger.debug("handleSaveFile args " + args);

        final String fileName = args.optString("filename");
        final String content = args.optString("content");
        final boolean isPublic = args.optBoolean("isPublic", false);
        // Both values are required; optString gives "" for a missing key, so absent fields are
        // rejected here.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(content)) {
            handler.complete(ResultForJs.newFailureInstance("fileName or content is null"));
            return;
        }

        // The file work runs on the IO scheduler and the result is delivered on the main thread;
        // the stream emits the saved path as its only value.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            File dir = null;
            // Public files ending in png, jpg, jpeg, gif or webp (any case) go to the
            // DCIM-or-fallback directory; every other file goes to the app's "webview" directory.
            if (isPublic) {
                String lowerCase = fileName.toLowerCase();
                if (lowerCase.endsWith(".png") || lowerCase.endsWith(".jpg")
                        || lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".gif")
                        || lowerCase.endsWith(".webp")) {
                    dir = getImageFileRootDir("webview");
                } else {
                    dir = FileUtils.getDir("webview");
                }
            } else {
                dir = FileUtils.getDir("webview");
            }

            // A name that escapes the directory, such as "../x.png", throws an IOException that
            // reaches the error consumer.
            File file = resolveInDir(dir, fileName);
            String path = file.getAbsolutePath();
            // An existing file is left as it is: saving under the same name returns the old path
            // without writing the new content.
            if (!file.exists()) {
                AppLogger.debug("base64 to file");
                FileUtils.ensureFile(path);
                FileUtils.base64ToFile(content, path);
            }
            AppLogger.debug("path = %s,size = %s", path,
                    Formatter.formatFileSize(AppContext.get(), file.length()));
            // Only public images are sent to the media scanner, so they appear in the system
            // gallery; this check uses MediaTypeUtil rather than the extension list above.
            if (isPublic && isImage(path)) {
                broadCastToMediaScanner(file);
            }
            emitter.onNext(path);
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaveSuccess((String) o);
                    }

                    public void onSaveSuccess(String path) throws Exception {
                        AppLogger.debug("save file success");
                        handler.complete(ResultForJs.newSuccessInstance(path));
                    }
                }, new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // RxJava passes a Throwable to the error consumer, and the handler
                        // receives its stack trace as the failure message.
                        onSaveError((Throwable) o);
                    }

                    public void onSaveError(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                        handler.complete(ResultForJs.newFailureInstance(Log.getStackTraceString(throwable)));
                    }
                });
    }

    private boolean isImage(String path) {
        return MediaTypeUtil.isImage(path);
    }

    /**
     * Canonical paths resolve ".." and symlinks, and the trailing separator stops a dir "/d/web"
     * from accepting "/d/webview/x". For example, dir "/d/webview" with name "../s" resolves to
     * "/d/s", which throws. When dir is null, the check is skipped.
     */
    private static File resolveInDir(File dir, String fileName) throws IOException {
        File file = new File(dir, fileName);
        if (dir != null) {
            String base = dir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix)) {
                throw new IOException("invalid file name: " + fileName);
            }
        }
        return file;
    }

    /**
     * 返回系统相册 DCIM 目录，不可用时使用应用内的 dirName 目录
     * @param dirName 备用目录名
     */
    private File getImageFileRootDir(String dirName) {
        // Falls back to the app directory when external storage is unavailable or DCIM resolves to
        // null.
        File dir = null;
        if (FileUtils.isExternalStorageAvailable()) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }

        if (dir == null) {
            dir = FileUtils.getDir(dirName);
        }

        return dir;
    }

    /**
     * ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index this single file URI.
     */
    public static void broadCastToMediaScanner(File file) {
        Uri file_uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(file_uri);
        AppContext.get().sendBroadcast(intent);
    }

    // view state
    @Retention(RetentionPolicy.SOURCE)
    @interface State {
        /**
         * Source-retention annotation type that only groups the string constants viewState may
         * hold.
         */
        String NO_DATA = "nodata";
        String LOADING = "loading";
        String CONTENT = "content";
        String ERROR = "error";
    }

    /**
     * Stays LOADING until the page reports a state or setErrorInfo sets ERROR.
     */
    private String viewState = State.LOADING;
    private String errorDesc;
    private String errorBtnText;

    public String getViewState() {
        return viewState;
    }

    /**
     * 处理页面状态View
     */
    public void handleShowStateView(JSONObject args, CompletionHandler<ResultForJs> handler) {
        AppLogger.debug("handleShowStateView " + args);
        // The type is stored without validation, and isWebViewSuccess is true only for exactly
        // "content". This method does not complete the handler.
        String type = args.optString("type");
        errorDesc = args.optString("desc");
        errorBtnText = args.optString("buttonText");
        viewState = type;
    }

    /**
     * 设置错误页面
     */
    public void setErrorInfo(int errorCode, String errorDesc) {
        // errorCode is not kept; only the description and a fixed retry-button label are stored.
        this.errorDesc = errorDesc;

        this.errorBtnText = "点击重试";

        viewState = State.ERROR;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public String getErrorBtnText() {
        return errorBtnText;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareEvent(ShareEvent shareEvent) {
        // Uses the ShareInfo bound by the latest handleShare; events are ignored when there is
        // none or it has no extra info.
        ShareInfo shareInfo = (ShareInfo) getBindingValue(KEY_SHARE_INFO);
        if (shareInfo == null || shareInfo.extraShareInfo == null) {
            return;
        }
        // Matches on bizType and the extra info's bizId; a resultCode of 1 means success, and any
        // other code is reported as cancelled or failed.
        if (shareEvent.bizType == shareInfo.bizType
                && shareEvent.bizId == shareInfo.extraShareInfo.bizId) {
            boolean result = shareEvent.resultCode == 1 ? true : false;
            notifyShareResult(true, result, result ? "" : "share cancel or failed");
        }
    }

    /**
     * When successShareReq is true, the reply goes out on the success channel carrying a
     * ShareResult; otherwise it is a failure with code -1. Every caller shown passes true.
     */
    public void notifyShareResult(boolean successShareReq, boolean resultSuc, String message) {
        if (successShareReq) {
            ShareResult result = new ShareResult(resultSuc, message);
            mShareHandler.complete(ResultForJs.newSuccessInstance(result));
        } else {
            mShareHandler.complete(ResultForJs.newFailureInstance(-1, message));
        }
    }

    public boolean isWebViewSuccess() {
        return State.CONTENT.equals(viewState);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Payload inside a success ResultForJs, carrying whether the share succeeded and its message.
     */
    private static class ShareResult {

        boolean success;
        String message;

        public ShareResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
