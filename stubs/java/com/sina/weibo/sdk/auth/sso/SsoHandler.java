// Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk), not served in this form (the served 11.x
// has another API and stays off the class path). Authorizing needs the Weibo client; the host has
// none, so the listener hears a failure on the main thread. A result that does come back through
// the activity is read as the 4.x SDK reads it.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {

    /** Request code of the SSO activity in the 4.x SDK. */
    static final int REQUEST_CODE_SSO_AUTH = 32973;

    private WbAuthListener mListener;

    public SsoHandler(Activity activity) {
    }

    public void authorize(final WbAuthListener listener) {
        mListener = listener;
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(
                new WbConnectErrorMessage("not_install", "Weibo is not installed")));
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            mListener.cancel();
            return;
        }
        Bundle extras = data.getExtras();
        Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(extras);
        if (token.isSessionValid()) {
            mListener.onSuccess(token);
        } else {
            String error = extras == null ? null : extras.getString("error");
            mListener.onFailure(new WbConnectErrorMessage(error, extras == null ? null : extras.getString("error_description")));
        }
    }
}
