/*
 * Exposes native calls to a web page: permission checks, toasts, a loading dialog, client
 * parameters and the current user. Each call answers through a CompletionHandler with a
 * ResultForJs success or failure. Permission-gated work goes through ensurePermissionAuthAction.
 * It either runs the action at once or stores a checking callback in pendingActions under a random
 * request code and then asks the system. The hosting screen must pass the request's result to
 * onPermissionsGranted or onPermissionsDenied with that same code, which takes the callback out
 * and runs it. The loadingDialog field lets hideLoading dismiss the dialog that showLoading
 * opened.
 */
package com.draratro.android.dsbridge.permission;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.DialogUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.dsbridge.util.PermissionConverter;
import com.draratro.android.http.CommonParams;
import com.melbelio.easylib.functions.Action;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionJsBridge {

    /**
     * Source of request codes; the bound used below keeps every code between 0 and 65535.
     */
    private final Random random = new Random();
    /**
     * Callbacks waiting for a permission result, keyed by request code. Each entry is removed
     * before it runs, so it runs at most once for its code.
     */
    private final SparseArray<Action> pendingActions = new SparseArray<>();
    /**
     * The dialog from the last showLoading. hideLoading sets it back to null after dismissing, so
     * the next showLoading opens a new one.
     */
    private Dialog loadingDialog;

    /**
     * Runs the action at once if the permissions are granted; otherwise requests them
     * and checks them again when the request's result arrives.
     */
    public void ensurePermissionAuthAction(@NonNull final Activity activity,
                                           @NonNull String[] permissions,
                                           @NonNull String rationale,
                                           @NonNull final Runnable action,
                                           final CompletionHandler<ResultForJs> handler) {

        if(EasyPermissions.hasPermissions(activity, permissions)) {
            action.run();

        } else {
            // The result path checks the permissions again instead of calling action directly. A
            // denial therefore ends in a failure sent to handler, not in the action running.
            Runnable checkPermissionsAction = () ->
                    checkPermissionsOrFail(activity, permissions, action, handler);
            // nextInt(1 << 16) returns a value from 0 to 65535.
            int requestCode = random.nextInt(1 << 16);
            // The callback is stored before the request is made, so it is already in place when
            // the result arrives.
            pendingActions.append(requestCode, () -> runAction(checkPermissionsAction));
            EasyPermissions.requestPermissions(activity, rationale, requestCode, permissions);
        }
    }

    /**
     * Runs onPermissionsGranted only if every permission is now held; otherwise it completes
     * handler with a failure message. handler is used only on that failure path.
     */
    private static void checkPermissionsOrFail(@NonNull Activity activity,
                                               @NonNull String[] permissions,
                                               @NonNull Runnable onPermissionsGranted,
                                               CompletionHandler<ResultForJs> handler) {
        if(EasyPermissions.hasPermissions(activity, permissions)) {
            onPermissionsGranted.run();

        } else {
            handler.complete(ResultForJs.newFailureInstance("权限被拒绝~"));
        }
    }

    private static void runAction(Runnable action) {
        action.run();
    }

    /**
     * A code with no stored callback is ignored, such as one already handled. Removing the entry
     * before running it keeps a second result for the same code from running it again.
     */
    private void runPendingAction(int requestCode) {
        Action action = pendingActions.get(requestCode);
        if(action != null) {
            pendingActions.remove(requestCode);
            action.run();
        }
    }

    // Granted and denied both run the pending action, which checks the permissions again.
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        runPendingAction(requestCode);
    }

    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        runPendingAction(requestCode);
    }

    /**
     * Answers, for each permission group in the array, whether it is granted.
     */
    @JavascriptInterface
    public void hasPermissions(JSONArray array, CompletionHandler<ResultForJs> handler) {

        // handler must be non-null, because every path through this method completes it.
        if(array == null) {
            handler.complete(ResultForJs.newFailureInstance("Args is null"));
            return;
        }

        // A null map means the conversion failed. Otherwise each key becomes a property name in
        // the reply.
        Map<String, String[]> map = PermissionConverter.toSystemPermissions(array);
        if(map == null) {
            handler.complete(ResultForJs.newFailureInstance("Convert to system permission(s) error"));
            return;
        }

        JsonObject group = new JsonObject();

        // EasyPermissions.hasPermissions is true only when all of a group's permissions are
        // granted. For example, a group that maps to two permissions with one of them denied
        // reports false.
        for(Map.Entry<String, String[]> e : map.entrySet()) {
            group.addProperty(e.getKey(), EasyPermissions.hasPermissions(AppContext.getContext(), e.getValue()));
        }

        ResultForJs success = ResultForJs.newSuccessInstance();
        success.data = group;
        handler.complete(success);
    }

    /**
     * Reports every permission group in the array as granted, without asking the user.
     */
    @JavascriptInterface
    public void requestPermissions(JSONArray array, CompletionHandler<ResultForJs> handler) {

        // Uses the same null and conversion guards as hasPermissions, so both calls return the
        // same failure messages.
        if(array == null) {
            handler.complete(ResultForJs.newFailureInstance("Args is null"));
            return;
        }

        Map<String, String[]> map = PermissionConverter.toSystemPermissions(array);
        if(map == null) {
            handler.complete(ResultForJs.newFailureInstance("Convert to system permission(s) error"));
            return;
        }

        JsonObject group = new JsonObject();

        // Each group is set to true whatever the device's real state, and no system request is
        // made.
        for(Map.Entry<String, String[]> e : map.entrySet()) {
            group.addProperty(e.getKey(), true);
        }

        ResultForJs success = ResultForJs.newSuccessInstance();
        success.data = group;
        handler.complete(success);
    }

    /**
     * Shows args.content as a toast; duration defaults to 1000, mask is read but not used.
     */
    @JavascriptInterface
    public void showToast(JSONObject args, CompletionHandler<ResultForJs> handler) {
        if (args == null) {
            handler.complete(ResultForJs.newFailureInstance("Args is null"));
            return;
        }

        // optString returns an empty string for a missing key, so an absent content also fails
        // with "Content is empty".
        String content = args.optString("content");
        if (TextUtils.isEmpty(content)) {
            handler.complete(ResultForJs.newFailureInstance("Content is empty"));
            return;
        }
        // A missing duration reads as 1000, and the value is passed to Toast.makeText unchanged.
        int duration = args.optInt("duration", 1000);
        boolean isMask = args.optBoolean("mask", false);
        Toast.makeText(AppContext.getContext(), content, duration).show();
        handler.complete(ResultForJs.newSuccessInstance());
    }

    /**
     * Shows the loading dialog unless it is already showing; content and mask are read but not used.
     */
    @JavascriptInterface
    public void showLoading(JSONObject args, CompletionHandler<ResultForJs> handler) {
        // A call that arrives while the dialog is showing returns without completing handler, so
        // the page gets no reply for it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        if (args != null) {
            String content = args.optString("content");
            boolean isMask = args.optBoolean("mask", false);
        }
        loadingDialog = DialogUtils.showLoading(AppContext.getContext());
        // Unlike the other calls, handler is optional here.
        if(handler != null) {
            handler.complete(ResultForJs.newSuccessInstance());
        }
    }

    /**
     * Dismisses the loading dialog if it is showing.
     */
    @JavascriptInterface
    public void hideLoading(JSONObject args, CompletionHandler<ResultForJs> handler) {
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Completes with success whether or not a dialog was showing.
        handler.complete(ResultForJs.newSuccessInstance());
    }

    /**
     * Returns the common client parameters.
     */
    @JavascriptInterface
    public void clientInfo(JSONObject args, CompletionHandler<ResultForJs> handler) {
        handler.complete(ResultForJs.newSuccessInstance(CommonParams.getCommonParams()));
    }

    /**
     * Returns the current user, or an empty object when there is none.
     */
    @JavascriptInterface
    public void getCurrentUser(JSONObject call, CompletionHandler<ResultForJs> handler) {
        // The page always gets a success; when there is no user, the reply holds an empty object
        // instead of a failure.
        User user = UserSession.getInstance().getUser();
        if(user != null) {
            handler.complete(ResultForJs.newSuccessInstance(user));
        } else {
            handler.complete(ResultForJs.newSuccessInstance(new Object()));
        }
    }

    // The following calls are accepted but do nothing.

    @JavascriptInterface
    public void chooseImage(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    /**
     * These bodies, like chooseImage's, never call handler.complete, so a page waiting on one of
     * them gets no reply.
     */
    @JavascriptInterface
    public void focusArea(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    @JavascriptInterface
    public void getArticle(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    @JavascriptInterface
    public void getCachelist(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    @JavascriptInterface
    public void invokeNativeEvent(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    @JavascriptInterface
    public void loadDraft(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    @JavascriptInterface
    public void preLoadResult(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    @JavascriptInterface
    public void request(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    @JavascriptInterface
    public void saveDraft(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    @JavascriptInterface
    public void showDialog(JSONObject args, CompletionHandler<ResultForJs> handler) {}

    @JavascriptInterface
    public void togglePlay(JSONObject args, CompletionHandler<ResultForJs> handler) {}
}
