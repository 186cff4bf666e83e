/*
 * Hands out one SocialHandler per Platform from a single process-wide manager and routes login and
 * share calls to it. getHandler builds a handler on first request, gives it the stored context and
 * an IPlatform that returns the requested platform, and caches it in the EnumMap, so WECHAT and
 * WECHAT_MOMENT get separate instances of the same class. login and share record the chosen
 * handler as currentHandler before calling it, so onActivityResult, which hosting activities
 * forward, reaches the handler of the most recent request.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.EnumMap;
import java.util.Map;

/**
 * 第三方登录和分享入口。One handler per platform, created on first use: WECHAT and WECHAT_MOMENT
 * are WechatSocialHandlers, QQ and QZONE QqHandlers, WEIBO a WeiboSocialHandler.
 */
public class SocialManager {

    private static SocialManager instance;

    private final Context context;
    private final Map<Platform, SocialHandler> handlers = new EnumMap<>(Platform.class);
    // The handler of the last login/share; activity results belong to it.
    private SocialHandler currentHandler;

    public static SocialManager getInstance(Context context) {
        if (instance == null) {
            instance = new SocialManager(context);
        }
        return instance;
    }

    private SocialManager(Context context) {
        // The application context is kept when there is one, so the cached handlers hold no
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public SocialHandler getHandler(Platform platform) {
        SocialHandler handler = handlers.get(platform);
        if (handler == null) {
            handler = createHandler(platform);
            // The lambda implements IPlatform by capturing the platform argument, which lets a
            // handler class shared by two platforms know which one it serves.
            handler.init(context, () -> platform);
            handlers.put(platform, handler);
        }
        return handler;
    }

    private static SocialHandler createHandler(Platform platform) {
        switch (platform) {
            case WECHAT:
            case WECHAT_MOMENT:
                return new WechatSocialHandler();
            case QQ:
            case QZONE:
                return new QqHandler();
            case WEIBO:
            // Any value not matched above falls through to the Weibo handler.
            default:
                return new WeiboSocialHandler();
        }
    }

    public <T> void login(Activity activity, Platform platform, SocialListener<T> listener) {
        // Set before the call so a result arriving through onActivityResult goes to this handler;
        // the next login or share replaces it.
        currentHandler = getHandler(platform);
        currentHandler.login(activity, listener);
    }

    public <T> void share(Activity activity, Platform platform, IShareInfo shareInfo, SocialListener<T> listener) {
        currentHandler = getHandler(platform);
        currentHandler.share(activity, shareInfo, listener);
    }

    /**
     * Hosting activities pass every result here; QQ and Weibo answer through it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentHandler != null) {
            currentHandler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
