package com.weltezo.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.draratro.android.LinkActivity;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.manager.ActivityManager;
import com.gallavik.pin.MainActivity;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.edit.poster.PermissionHelper;
import com.gallavik.pin.module.hashtag.HashTagTemplateListDialogFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * URL跳转接口: 如 tuding://host?key1=value1&key2=value2...
 */
public class UriRouter {
    /**
     * Host checked by openUri for the hashtag dialog and by getDetailTagUrl for the proxy_uri
     * extra.
     */
    public static final String HOST_HASHTAG = "detail-tag";

    /**
     * Query key read from "/home" links and copied unchanged into an Intent extra of the same
     * name.
     */
    public static final String PARAM_TAB = "target_tab";
    public static final String PARAM_HASHTAG_ID = "id";

    public static final String PARAM_HASHTAG_TEMPLATE_ID = "targetTemplateId";

    public static String buildUri(@NonNull String host, String... params) {
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        StringBuilder uri = new StringBuilder();
        uri.append("tuding");
        uri.append("://");
        uri.append(host);
        if (params != null && params.length > 0) {
            // Params must come in key/value pairs. An odd count reports through
            // Preconditions.check(false) and, if that returns, the query is left off entirely.
            if (params.length % 2 != 0) {
                Preconditions.check(false);
            } else {
                uri.append("?");
                for (int i = 0; i < params.length; i += 2) {
                    if (i > 0) {
                        uri.append("&");
                    }
                    uri.append(params[i]);
                    uri.append("=");
                    uri.append(params[i + 1]);
                }
            }
        }
        return uri.toString();
    }


    /**
     * Empty or null strings return false before parsing; otherwise the Uri overload does the
     * routing.
     */
    public static boolean openUri(Context context, String uri, boolean checkPermission) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        return UriRouter.openUri(context, Uri.parse(uri), checkPermission);
    }

    /**
     * Returns false only for a null Uri, an empty host, or a failed startActivities call. Every
     * other case returns true, even when startActivity throws or permission is refused.
     */
    public static boolean openUri(Context context, Uri uri, boolean checkPermission) {
        AppLogger.log("starting uri: %s", uri);
        if (uri == null) {
            return false;
        }
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // When no suitable screen can show the dialog, the link continues into the path routing
        // below.
        if (HOST_HASHTAG.equals(host)) {
            if (showHashTagDialog(uri)) {
                return true;
            }
        }
        String path = uri.getPath();
        // getPath can be null, and a switch on a null String throws NullPointerException, so it is
        // replaced by an empty string.
        if (path == null) {
            path = "";
        }
        switch (path) {
            case "/home":
                Intent home = new Intent(context, MainActivity.class);
                // With CLEAR_TOP, if MainActivity is already in the task, the activities above it
                // are closed.
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (!(context instanceof Activity)) {
                    // Starting an activity from a non-Activity context, such as the application,
                    // requires NEW_TASK.
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // A missing tab parameter yields null, so no extra is added.
                String targetTabValue = getStringParam(uri, PARAM_TAB, null);
                if (!TextUtils.isEmpty(targetTabValue)) {
                    home.putExtra(PARAM_TAB, targetTabValue);
                }
                startActivitySafely(context, home);
                return true;
            default:
                // No component is set, so the system resolves the target by matching the Uri
                // against declared intent filters.
                final Intent targetIntent = new Intent();
                targetIntent.setData(uri);
                if (!(context instanceof Activity)) {
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Whether MainActivity is among the tracked activities decides which of the two
                // branches below runs.
                List<Activity> activityList = ActivityManager.getInstance().getActivities();
                Activity mainActivity = CollectionUtil.find(activityList, e -> isMainActivity(e));
                if (mainActivity == null) {
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    if (!(context instanceof Activity)) {
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // Only hashtag links get a non-null value here; those arrive when
                    // showHashTagDialog returned false.
                    String targetUrl = getDetailTagUrl(uri);
                    if (!TextUtils.isEmpty(targetUrl)) {
                        // The hashtag link travels as the proxy_uri extra to MainActivity, instead
                        // of starting the target directly.
                        mainIntent.putExtra("proxy_uri", targetUrl);
                        startActivitySafely(context, mainIntent);
                        return true;
                    } else {
                        // startActivities puts the last Intent on top, so the target opens with
                        // MainActivity beneath it in the back stack.
                        return startActivitiesSafely(context, new Intent[]{mainIntent, targetIntent});
                    }
                }
                // The Observable is requested for the running MainActivity. For non-poster links
                // it emits true during subscription, so the target starts straight away.
                requestEditPosterPermission(mainActivity, uri).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        onGranted(granted);
                    }

                    public void onGranted(Boolean granted) throws Exception {
                        if (granted) {
                            startActivitySafely(context, targetIntent);
                        } else {
                            ToastUtils.showShort("请在设置界面开启相关权限");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onDenied(throwable);
                    }

                    // Errors from the permission request are logged with their stack trace and
                    // show the same toast as a refusal.
                    public void onDenied(Throwable throwable) throws Exception {
                        AppLogger.logError(Log.getStackTraceString(throwable));
                        ToastUtils.showShort("请在设置界面开启相关权限");
                    }
                });
                // Returns true before any permission result arrives; the result only decides
                // whether the target starts.
                return true;
        }
    }

    private static boolean isMainActivity(Activity activity) {
        return activity != null && activity instanceof MainActivity;
    }

    @NonNull
    private static Observable<Boolean> requestEditPosterPermission(Context context, Uri uri) {
        // Storage permission is requested only for edit-poster links on a FragmentActivity. Any
        // other context yields a single false, and non-poster links yield a single true, each
        // followed by completion.
        if (isEditPosterUri(context, uri)) {
            if (context instanceof FragmentActivity) {
                return PermissionHelper.requestStoragePermission((FragmentActivity) context);
            } else {
                return Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        AppLogger.logError("-------context is not a FragmentActivity");
                        emitter.onNext(false);
                        emitter.onComplete();
                    }
                });
            }
        }
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
    }

    private static boolean isEditPosterUri(Context context, Uri uri) {
        if (uri == null) return false;
        // The host is compared with the R.string.uri_router_edit_poster resource, so changing that
        // string changes which links need permission.
        return context.getResources().getString(R.string.uri_router_edit_poster).equals(uri.getHost());
    }

    private static String getDetailTagUrl(Uri uri) {
        if (uri != null) {
            String host = uri.getHost();
            if (HOST_HASHTAG.equals(host)) {
                // Returns the whole link with its query, so the hashtag id and template id travel
                // with it.
                return uri.toString();
            }
        }
        return null;
    }

    private static boolean showHashTagDialog(Uri uri) {
        // The dialog host is the first activity, in ActivityManager's list order, that is not a
        // LinkActivity. Only a WeltezoBaseActivity can show the dialog, through its support
        // FragmentManager.
        List<Activity> activityList = ActivityManager.getInstance().getActivities();
        Activity firstActivity = CollectionUtil.find(activityList, e -> isNotLinkActivity(e));
        if (firstActivity instanceof WeltezoBaseActivity) {
            // Missing or non-numeric ids fall back to 0.
            int hashTagId = getIntParam(uri, UriRouter.PARAM_HASHTAG_ID, 0);
            int targetTemplateId = getIntParam(uri, UriRouter.PARAM_HASHTAG_TEMPLATE_ID, 0);
            HashTagTemplateListDialogFragment.newInstance(hashTagId, targetTemplateId, null)
                    .showFragment(((WeltezoBaseActivity) firstActivity).getSupportFragmentManager());
            return true;
        }
        return false;
    }

    private static boolean isNotLinkActivity(Activity activity) {
        return activity != null && !(activity instanceof LinkActivity);
    }

    private static boolean startActivitiesSafely(Context context, Intent[] intents) {
        if (context != null && intents != null) {
            try {
                // Any Throwable, such as ActivityNotFoundException for an unresolved target, turns
                // into false without logging.
                context.startActivities(intents);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Same guard as startActivitiesSafely, but failures are logged with their stack trace before
     * false is returned.
     */
    private static boolean startActivitySafely(Context context, Intent intent) {
        if (context != null && intent != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (Throwable t) {
                AppLogger.logError(Log.getStackTraceString(t));
            }
        }
        return false;
    }

    public static long getLongParam(Uri uri, String param, long defValue) {
        long v = defValue;
        try {
            // A missing key gives null, which Long.valueOf rejects with NumberFormatException, so
            // defValue is kept. Non-numeric text and a null uri fall back the same way.
            v = Long.valueOf(uri.getQueryParameter(param));
        } catch (Throwable t) {
        }
        return v;
    }

    public static int getIntParam(Uri uri, String param, int defValue) {
        int v = defValue;
        try {
            // Same pattern as getLongParam: "?id=12" gives 12, while "?id=abc" or no id at all
            // returns defValue.
            v = Integer.valueOf(uri.getQueryParameter(param));
        } catch (Throwable t) {
        }
        return v;
    }

    public static float getFloatParam(Uri uri, String param, float defValue) {
        float v = defValue;
        try {
            // Float.valueOf(null) throws NullPointerException rather than NumberFormatException;
            // catching Throwable covers both cases.
            v = Float.valueOf(uri.getQueryParameter(param));
        } catch (Throwable t) {
        }
        return v;
    }

    public static String getStringParam(Uri uri, String param, String defValue) {
        String v = defValue;
        try {
            // getQueryParameter returns null for a missing key, and that null replaces defValue.
            // defValue survives only when the lookup throws, as with a null uri.
            v = uri.getQueryParameter(param);
        } catch (Throwable t) {
        }
        return v;
    }
}
