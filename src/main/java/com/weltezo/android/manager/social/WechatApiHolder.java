/*
 * Keeps one process-wide WeChat API object, built from the first Context given to getInstance. It
 * also provides a pair of helpers: buildTransaction puts the platform name at the front of a share
 * transaction string, and parsePlatform matches that prefix to tell which WeChat platform a
 * transaction belongs to.
 */
package com.weltezo.android.manager.social;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatApiHolder {

    /**
     * Set on the first getInstance call; later calls ignore the Context they pass.
     */
    private static WechatApiHolder instance;

    public static WechatApiHolder getInstance(Context context) {
        if (instance == null) {
            instance = new WechatApiHolder(context);
        }
        return instance;
    }

    private IWXAPI api;

    private WechatApiHolder(Context context) {
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
    }

    public IWXAPI getApi() {
        return api;
    }

    public Platform parsePlatform(final String transaction) {
        if (TextUtils.isEmpty(transaction)) {
            return null;
        }
        Platform platform = null;
        // WECHAT_MOMENT is tested first because its name also starts with "WECHAT"; checking
        // WECHAT first would map every moment transaction to WECHAT.
        if (transaction.startsWith(Platform.WECHAT_MOMENT.name())) {
            platform = Platform.WECHAT_MOMENT;
        } else if (transaction.startsWith(Platform.WECHAT.name())) {
            platform = Platform.WECHAT;
        }
        return platform;
    }

    /**
     * Example: (WECHAT, "webpage") gives "WECHATwebpage" followed by the current milliseconds; a
     * null type drops the middle part.
     */
    public String buildTransaction(Platform platform, String messageType) {
        if (messageType == null) {
            return platform.name() + System.currentTimeMillis();
        } else {
            return platform.name() + messageType + System.currentTimeMillis();
        }
    }
}
