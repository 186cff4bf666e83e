/*
 * Registers the app with a channel-activation Bridge SDK and reacts to the channel match result it
 * returns. init must run first. It initializes Bridge with an app key read from string resources,
 * then refreshPackageInfo pushes the device id, version name, business id and market channel and
 * registers a match listener. When the listener receives a successful match for request type 0, it
 * replaces the stored market channel. If the link's origin URI asks for a native page, it also
 * stores a pending action, which a later runPendingAction call opens through UriRouter. The single
 * instance lives in a holder class that is initialized on first getInstance call.
 */
package com.draratro.android.manager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.weltezo.android.util.AppInfo;
import com.weltezo.android.util.ChannelUtils;
import com.weltezo.android.util.UriRouter;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.DeviceUtils;
import com.uc.channelsdk.activation.export.ActivationConfig;
import com.uc.channelsdk.activation.export.Bridge;
import com.uc.channelsdk.activation.export.ChannelMatchResult;
import com.uc.channelsdk.activation.export.UCLink;
import com.gallavik.pin.R;

/**
 * 渠道管理
 */

public class ChannelManager {
    /**
     * Set only by the match callback when the origin URI is a native-page link, and cleared by
     * runPendingAction after it runs; a second qualifying match before that replaces the earlier
     * action.
     */
    private Runnable pendingAction;

    private ChannelManager() {

    }

    public static ChannelManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        AppLogger.log("init...channel = %s,versionName = %s,utdid = %s", ChannelUtils.getMarket(), AppInfo.getVersionName(context), DeviceUtils.getDeviceId(context));
        String bridgeAppKey = AppContext.getContext().getString(R.string.bridge_app_key);
        Bridge.initialize(context, new ActivationConfig(bridgeAppKey));
        // Comes after Bridge.initialize because refreshPackageInfo works entirely through
        // Bridge.getInstance().
        refreshPackageInfo();
    }

    public void refreshPackageInfo() {
        // Each call sends the same four keys again and registers a fresh ChannelMatchListener;
        // "bid" carries the same literal that getBusinessId returns.
        Bridge.getInstance().updatePackageInfo("utdid", DeviceUtils.getDeviceId(AppContext.getContext()));
        Bridge.getInstance().updatePackageInfo("sver", AppInfo.getVersionName(AppContext.getContext()));
        Bridge.getInstance().updatePackageInfo("bid", "36801");
        Bridge.getInstance().updatePackageInfo("ch", ChannelUtils.getMarket());
        Bridge.getInstance().setChannelMatchHandler(new ChannelMatchListener());
        // The onReadyToSendActivationRequest call is made inside the log argument, so deleting
        // this line also drops that call to the bridge.
        AppLogger.log("onReadyToSendActivationRequest = " + Bridge.getInstance().onReadyToSendActivationRequest());
    }

    /**
     * 判断是否需要打开原生页面
     * 参数action对应的值必需是native_page，参数url对应的值不能为空
     *
     * @param uri
     * @return true表示需要，否则不需要
     */
    public boolean isNativePageUri(Uri uri) {
        // A null URI is not a native-page link, which also covers a null origin from
        // extractOriginUri.
        if (uri == null) {
            return false;
        }
        String action = uri.getQueryParameter("action");
        String nativePageUrl = uri.getQueryParameter("url");
        AppLogger.log("action = %s,nativePageUrl = %s", action, nativePageUrl);
        // The action comparison ignores case: "?action=NATIVE_PAGE&url=home" gives true,
        // "?action=native_page" with url missing or empty gives false, and any other action gives
        // false whatever url holds.
        if ("native_page".equalsIgnoreCase(action)) {
            return !TextUtils.isEmpty(nativePageUrl);
        } else {
            return false;
        }
    }

    public Uri extractOriginUri(UCLink ucLink) {
        // Null-safe unwrap, so a match result without a link yields null instead of throwing.
        if (ucLink != null) {
            return ucLink.getOriginUri();
        }
        return null;
    }

    /**
     * 打开本地页面
     *
     * @param uri
     */
    public void openNativePage(Uri uri) {
        if (uri == null) {
            return;
        }
        // The action is only logged here and is not rechecked, so whatever the url parameter holds
        // is opened; the match listener checks with isNativePageUri before queuing this.
        String action = uri.getQueryParameter("action");
        String nativePageUrl = uri.getQueryParameter("url");
        AppLogger.log("action = %s,nativePageUrl = %s", action, nativePageUrl);
        UriRouter.openUri(AppContext.getContext(), nativePageUrl, false);
    }

    /**
     * 如果前面解析到openNativePage，则这里进行打开本页面的操作
     */
    public void runPendingAction() {
        if (pendingAction == null) {
            return;
        }
        // Runs the stored action and then clears it, so each queued page opens at most once and a
        // repeat call does nothing.
        pendingAction.run();
        pendingAction = null;
    }

    private static class InstanceHolder {
        private static ChannelManager INSTANCE = new ChannelManager();
    }

    private class ChannelMatchListener extends Bridge.ChannelMatchHandler {
        @Override
        public void onReceiveMatchResult(int errorCode, ChannelMatchResult channelMatchResult) {
            AppLogger.log("i = " + errorCode + ",result = " + channelMatchResult.result);
            // Only errorCode 0 together with result 100 is acted on; every other combination is
            // only logged.
            if (errorCode == 0 && channelMatchResult.result == 100) {
                // The summary starts with a comma because describeResult puts "," before every
                // field.
                StringBuilder outputResult = new StringBuilder();
                outputResult.append(describeResult(channelMatchResult));
                AppContext.setChannelMatchInfo(outputResult.toString());
                AppLogger.log("BridgeManager" + outputResult.toString());
                // Only request type 0 switches the market channel to the matched ch and may queue
                // a native page; other request types stop after storing the summary.
                if (channelMatchResult.requestType == 0) {
                    ChannelUtils.setMarket(channelMatchResult.ch);

                    Uri uri = extractOriginUri(channelMatchResult.ucLink);
                    if (isNativePageUri(uri)) {
                        // Opening is deferred: the lambda captures this uri and waits for
                        // runPendingAction rather than opening at callback time.
                        pendingAction = () -> openUri(uri);
                    }
                }
            }
        }

        /**
         * Forwards to the outer openNativePage so the deferred lambda runs the same path as a
         * direct call.
         */
        private void openUri(Uri uri) {
            openNativePage(uri);
        }

        /**
         * Builds a flat "key = value" string, for example ",requestType = 0,ch = x,bid = y,..."; a
         * null ucLink is written as "null" instead of its origin URI.
         */
        private String describeResult(ChannelMatchResult channelMatchResult) {
            if (channelMatchResult == null) {
                return "channelMatchResult is null";
            }
            StringBuilder outputResult = new StringBuilder();
            outputResult.append(",requestType = ").append(channelMatchResult.requestType);
            outputResult.append(",ch = ").append(channelMatchResult.ch);
            outputResult.append(",bid = ").append(channelMatchResult.bid);
            outputResult.append(",btype = ").append(channelMatchResult.btype);
            outputResult.append(",inActiveDays = ").append(channelMatchResult.inActiveDays);
            outputResult.append(",ucLink = ").append(channelMatchResult.ucLink == null ? "null" : channelMatchResult.ucLink.getOriginUri());
            outputResult.append(",cid = ").append(channelMatchResult.cid);
            outputResult.append(",activeTimestamp = ").append(channelMatchResult.activeTimestamp);
            return outputResult.toString();
        }
    }

    /**
     * Same literal as the "bid" value sent to the bridge in refreshPackageInfo.
     */
    public String getBusinessId() {
        return "36801";
    }
}
