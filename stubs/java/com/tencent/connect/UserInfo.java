// Stand-in for the Tencent QQ open SDK, shrunk member names: a(listener) is getUserInfo; without
// QQ's servers it answers the listener with an error on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    /** getUserInfo */
    public void a(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(
                new UiError(-1, "QQ user info is not reachable", "openid=" + mToken.getOpenId())));
    }
}
