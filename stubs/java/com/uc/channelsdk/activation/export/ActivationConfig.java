// Stand-in for the UC channel SDK: configuration of the activation part. This app sends the
// activation request itself (ChannelManager calls onReadyToSendActivationRequest), in one segment,
// with statistics on, to the SDK's default server.
package com.uc.channelsdk.activation.export;

public class ActivationConfig {

    private final String mAppKey;

    public ActivationConfig(String appKey) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }

    /** null: ChannelGlobalSetting's server. */
    public String getServerUrl() {
        return null;
    }

    public boolean isEnableStat() {
        return true;
    }

    public boolean isActivationRequestManual() {
        return true;
    }

    public boolean isRequestMultiSegment() {
        return false;
    }
}
