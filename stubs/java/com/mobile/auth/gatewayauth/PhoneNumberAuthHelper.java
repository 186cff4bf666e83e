// Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth), not served by any
// registry: the host has no SIM or carrier network, so the environment check says one-click login
// is not available and every token request fails on the main thread, and the app falls back to
// phone number and SMS code.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mobile.auth.gatewayauth.model.InitResult;

public class PhoneNumberAuthHelper {

    /** The SDK's code and message for "mobile network not available". */
    static final String CODE_ENV_UNAVAILABLE = "600008";
    static final String MSG_ENV_UNAVAILABLE = "移动网络未开启";

    private static PhoneNumberAuthHelper sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugMode;

    public static synchronized PhoneNumberAuthHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PhoneNumberAuthHelper();
        }
        return sInstance;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public InitResult checkAuthEnvEnable() {
        return new InitResult(false);
    }

    public void preLogin(int timeoutSeconds, final PreLoginResultListener listener) {
        if (mDebugMode) {
            Log.d("PhoneNumberAuthHelper", "preLogin: environment not available");
        }
        mMainHandler.post(() -> listener.onTokenFailed("", failureJson()));
    }

    public void getLoginToken(int timeoutMillis, final TokenResultListener listener) {
        if (mDebugMode) {
            Log.d("PhoneNumberAuthHelper", "getLoginToken: environment not available");
        }
        mMainHandler.post(() -> listener.onTokenFailed(failureJson()));
    }

    private static String failureJson() {
        return "{\"code\":\"" + CODE_ENV_UNAVAILABLE + "\",\"msg\":\"" + MSG_ENV_UNAVAILABLE + "\"}";
    }
}
