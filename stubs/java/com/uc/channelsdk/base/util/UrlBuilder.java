// Stand-in for the UC channel SDK: the server address requests go to (the configured one, else
// the SDK's global setting), without a trailing slash.
package com.uc.channelsdk.base.util;

import com.uc.channelsdk.activation.export.ActivationConfig;
import com.uc.channelsdk.base.export.ChannelGlobalSetting;

public final class UrlBuilder {

    private UrlBuilder() {
    }

    public static String buildServerUrl(ActivationConfig config) {
        String url = config == null ? null : config.getServerUrl();
        if (StringUtil.isEmpty(url)) {
            url = ChannelGlobalSetting.getInstance().getServerUrl();
        }
        if (url == null) {
            return "";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
