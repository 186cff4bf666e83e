package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * 第三方平台处理基类。login/share remember the caller's listener; the platform's answer comes back
 * through notifySuccess/notifyError/notifyCancel, which reach the listener on the main thread.
 */
public abstract class SocialHandler {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    protected Context context;
    protected PlatformConfig.IPlatform platform;
    /** The shared info, handed back to the listener when a share succeeds. */
    protected Object successMessage;
    /** 1: login, 2: share */
    protected int requestType;

    private SocialListener listener;

    public void init(Context context, PlatformConfig.IPlatform platform) {
        this.context = context;
        this.platform = platform;
    }

    public <T> void login(Activity activity, SocialListener<T> listener) {
        this.listener = listener;
        this.requestType = 1;
        this.successMessage = null;
    }

    public <T> void share(Activity activity, IShareInfo shareInfo, SocialListener<T> listener) {
        this.listener = listener;
        this.requestType = 2;
        this.successMessage = shareInfo;
    }

    /**
     * Platforms whose SDK answers through the calling activity's result override this.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract boolean isInstalled(Context context);

    @SuppressWarnings("unchecked")
    protected void notifySuccess(final Platform platform, final Object data) {
        final SocialListener l = listener;
        runOnMainThread(() -> {
            if (l != null) {
                l.onComplete(platform, data);
            }
        });
    }

    protected void notifyError(final Platform platform, final String errorMsg) {
        final SocialListener l = listener;
        runOnMainThread(() -> {
            if (l != null) {
                l.onError(platform, errorMsg);
            }
        });
    }

    protected void notifyCancel(final Platform platform) {
        final SocialListener l = listener;
        runOnMainThread(() -> {
            if (l != null) {
                l.onCancel(platform);
            }
        });
    }

    // OkHttp answers the profile requests on its own threads; listeners touch views.
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
