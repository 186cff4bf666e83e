// Stand-in for the UC channel SDK: the server's answer to one extra service request.
package com.uc.channelsdk.activation.export;

public class ActivationServiceResponse {

    private String mServiceName;
    private String mResponseData;

    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    public void setResponseData(String responseData) {
        mResponseData = responseData;
    }
}
