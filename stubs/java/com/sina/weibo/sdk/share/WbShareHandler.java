// Stand-in for the Weibo SDK 4.x: sharing needs the Weibo client. The host has none, so
// shareMessage hands the activity a "failed" share result through its onActivityResult, where the
// app reads it with doResultIntent.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.lang.reflect.Method;

public class WbShareHandler {

    /** Result extras and codes of the 4.x SDK. */
    static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
    static final String EXTRA_ERRSTR = "_weibo_resp_errstr";
    static final int ERR_OK = 0;
    static final int ERR_CANCEL = 1;
    static final int ERR_FAIL = 2;
    static final int REQUEST_CODE_SHARE = 1;

    private final Activity mActivity;
    private boolean mRegistered;

    public WbShareHandler(Activity activity) {
        mActivity = activity;
    }

    public boolean registerApp() {
        mRegistered = true;
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (!mRegistered) {
            throw new IllegalStateException("call registerApp() before shareMessage()");
        }
        final Intent result = new Intent()
                .putExtra(EXTRA_ERRCODE, ERR_FAIL)
                .putExtra(EXTRA_ERRSTR, "Weibo is not installed");
        // The Weibo client would answer through the activity's result; the protected callback is
        // called the same way, on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(mActivity, REQUEST_CODE_SHARE, Activity.RESULT_OK, result);
            } catch (ReflectiveOperationException e) {
                Log.w("WbShareHandler", "share result not delivered", e);
            }
        });
    }

    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (data == null || callback == null) {
            return;
        }
        switch (data.getIntExtra(EXTRA_ERRCODE, -1)) {
            case ERR_OK:
                callback.onWbShareSuccess();
                break;
            case ERR_CANCEL:
                callback.onWbShareCancel();
                break;
            case ERR_FAIL:
                callback.onWbShareFail();
                break;
            default:
                break;
        }
    }
}
