/*
 * Creates one process-wide Tencent instance on first use and keeps it, built with the context
 * passed to the first getInstance call; later calls ignore their context.
 */
package com.weltezo.android.manager.social;

import android.content.Context;

import com.tencent.tauth.Tencent;

public class TencentManager {

    private Tencent tencentApi;

    private static TencentManager instance;

    public static TencentManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentManager(context);
        }
        return instance;
    }

    private TencentManager(Context context) {
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", context);
    }

    public Tencent getTencentApi() {
        return tencentApi;
    }

}
