package com.draratro.android.stat;

import com.draratro.android.dsbridge.DWebView;

/**
 * Counts the calls web pages make into native code (js bridge): method, whether a handler took
 * it, and how long it ran.
 */
public class DWebViewStatHandler implements DWebView.StatHandler {

    @Override
    public void onJsCall(String method, boolean handled, long costMillis) {
        StatUtil.perfEvent("web_page", "js_call")
                .put("method", method)
                .put("handled", handled ? 1 : 0)
                .put("ts", costMillis)
                .send();
    }
}
