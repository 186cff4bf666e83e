package com.weltezo.android.manager.social;

/**
 * 第三方平台。ShareInfo parcels the ordinal, so the order of the entries stays as it is.
 */
public enum Platform {
    QQ,
    QZONE,
    WECHAT,
    WECHAT_MOMENT,
    WEIBO
}
