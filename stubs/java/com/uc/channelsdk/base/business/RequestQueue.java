// Stand-in for the UC channel SDK: runs the SDK's requests one after another on a worker thread.
// The SDK's server cannot be reached from here, so each request is built and logged, and then
// answered with an empty reply: nothing matched. The reply reaches the request on the main thread.
package com.uc.channelsdk.base.business;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.uc.channelsdk.base.thread.HandlerUtil;
import com.uc.channelsdk.base.util.Logger2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestQueue {

    /** Error code of an answered request (Bridge.ChannelMatchHandler.SUCCESS). */
    static final int SUCCESS = 0;
    /** The empty reply: no match, no link, no token. */
    static final String NO_MATCH_REPLY = "{}";
    /** Prefix of the fingerprint an ad click leaves on the clipboard (AdClickReporter). */
    private static final String FINGERPRINT_PREFIX = "UCFP:";

    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    public void add(final BaseRequest request) {
        sWorker.execute(() -> {
            request.loadLocalInfo();
            String url = request.getRequestUrl();
            String body = request.getRequestBody();
            Logger2.debug("ChannelSDK", "request " + url + " " + body + " -> no server, answered: no match");
            final Object response = request.parseResponse(NO_MATCH_REPLY);
            HandlerUtil.post(() -> request.onResponse(response, SUCCESS));
        });
    }

    /**
     * The fingerprint an ad click left on the clipboard, or null.
     */
    public static ProtocolField.LocalInfo getLocalInfo() {
        Context context = ConfigHolder.ConfigInstance.getInstance().context;
        if (context == null) {
            return null;
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return null;
            }
            String text = clip.getItemAt(0).getText().toString();
            if (!text.startsWith(FINGERPRINT_PREFIX)) {
                return null;
            }
            ProtocolField.LocalInfo info = new ProtocolField.LocalInfo();
            info.fingerprint = text.substring(FINGERPRINT_PREFIX.length());
            return info;
        } catch (RuntimeException e) {
            Logger2.warn("ChannelSDK", "clipboard not readable: " + e.getMessage());
            return null;
        }
    }
}
