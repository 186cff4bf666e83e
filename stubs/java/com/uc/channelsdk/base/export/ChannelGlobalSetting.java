// Stand-in for the UC channel SDK: settings shared by all parts. The SDK's own server cannot be
// had, so no server address is set (requests are answered locally, see RequestQueue).
package com.uc.channelsdk.base.export;

public final class ChannelGlobalSetting {

    private static final ChannelGlobalSetting sInstance = new ChannelGlobalSetting();

    private String mServerUrl = "";
    private boolean mLogEnable;

    public static ChannelGlobalSetting getInstance() {
        return sInstance;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public boolean isLogEnable() {
        return mLogEnable;
    }
}
