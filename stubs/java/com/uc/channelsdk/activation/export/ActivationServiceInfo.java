// Stand-in for the UC channel SDK: an extra service request sent along with activation.
package com.uc.channelsdk.activation.export;

public class ActivationServiceInfo {

    private final String mServiceName;
    private final String mServiceMessage;
    private final boolean mShouldMatch;

    public ActivationServiceInfo(String serviceName, String serviceMessage, boolean shouldMatch) {
        mServiceName = serviceName;
        mServiceMessage = serviceMessage;
        mShouldMatch = shouldMatch;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getServiceMessage() {
        return mServiceMessage;
    }

    public boolean isShouldMatch() {
        return mShouldMatch;
    }
}
