package com.weltezo.android.manager.social;

/**
 * 第三方登录/分享结果回调。T is SocialInfo for a login and the shared IShareInfo for a share.
 */
public interface SocialListener<T> {

    void onComplete(Platform platform, T data);

    void onError(Platform platform, String errorMsg);

    void onCancel(Platform platform);
}
