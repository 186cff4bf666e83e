package com.weltezo.android.manager.social;

import android.content.Context;

/**
 * Lazily created single instance, like WechatApiHolder: the place where the Weibo SDK is set up
 * once per process. The 4.x SDK in use needs no registration before SsoHandler/WbShareHandler are
 * created, so there is nothing to hold yet.
 */
public class WeiboApiHolder {

    private static WeiboApiHolder instance;

    public static WeiboApiHolder getInstance(Context context) {
        if (instance == null) {
            instance = new WeiboApiHolder();
        }
        return instance;
    }

    private WeiboApiHolder() {
    }
}
