package com.weltezo.android.manager.social;

/**
 * Per-platform configuration handed to a SocialHandler in init().
 */
public class PlatformConfig {

    /**
     * The platform a handler instance works for. WECHAT and WECHAT_MOMENT (and QQ and QZONE) share
     * a handler class, so the handler reads its target from here.
     */
    public interface IPlatform {
        Platform getName();
    }
}
