// Stand-in for the Tencent QQ open SDK (com.tencent.tauth), not served by any registry, under the
// shrunk member names the app calls. It keeps the session it is given; login and every share
// answer the app's listener on the main thread with an error, as when QQ is not installed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {

    /** The SDK's code for "QQ client not installed". */
    static final int ERROR_QQ_NOT_INSTALLED = -6;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * No request ever reaches QQ, so no activity result belongs to it.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /** isSessionValid */
    public boolean a() {
        return mToken.isSessionValid();
    }

    /** login */
    public int a(Activity activity, String scope, IUiListener listener) {
        notInstalled(listener);
        return ERROR_QQ_NOT_INSTALLED;
    }

    /** shareToQQ */
    public void a(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    /** shareToQzone */
    public void b(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    /** publishToQzone */
    public void c(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    /** getOpenId */
    public String d() {
        return mToken.getOpenId();
    }

    /** getAccessToken */
    public String c() {
        return mToken.getAccessToken();
    }

    /** setAccessToken */
    public void a(String accessToken, String expiresIn) {
        mToken.setAccessToken(accessToken, expiresIn);
    }

    /** setOpenId */
    public void a(String openId) {
        mToken.setOpenId(openId);
    }

    /** saveSession: the session lives in memory only. */
    public void a(Context context) {
    }

    public QQToken getQQToken() {
        return mToken;
    }

    private static void notInstalled(final IUiListener listener) {
        if (listener == null) {
            return;
        }
        sMainHandler.post(() -> listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", null)));
    }
}
