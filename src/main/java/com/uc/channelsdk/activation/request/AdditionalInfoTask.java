/*
 * Sends a session token back to the server together with device, package, sdk and service
 * information, posting it to /v2/sdkPostInfo. The body is assembled from the shared
 * ActivationState holder in the same way as an activation request, with the token and a source
 * type added. ActivationController creates it with the token taken from an activation response.
 */
package com.uc.channelsdk.activation.request;

import android.content.Context;

import com.uc.channelsdk.activation.export.ActivationServiceInfo;
import com.uc.channelsdk.activation.parse.ActivationState;
import com.uc.channelsdk.base.business.ProtocolField;
import com.uc.channelsdk.base.business.ProtocolRequest;
import com.uc.channelsdk.base.exception.ExceptionHandler;
import com.uc.channelsdk.base.util.Logger2;
import com.uc.channelsdk.base.util.UrlBuilder;
import com.uc.channelsdk.base.util.json.JsonCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AdditionalInfoTask extends ProtocolRequest {

    private final String sessionToken;
    /**
     * Set to "2" only by the one-argument constructor; the token constructor used by
     * ActivationController leaves it null.
     */
    private String sourceType;

    /**
     * Sends an empty session token with source type "2".
     */
    public AdditionalInfoTask(Context context) {
        super(context);
        this.requestMode = 2;
        this.sessionToken = "";
        sourceType = "2";
    }

    /**
     * Leaves sourceType null, so the body carries the token without a source type value.
     */
    public AdditionalInfoTask(Context context, String sessionToken){
        super(context);
        this.requestMode = 2;
        this.sessionToken = sessionToken;
    }

    @Override
    public final String getRequestBody() {
        HashMap<String, String> params = ActivationState.Holder.getInstance().getRequestParams();
        return buildRequestJson(params);
    }

    @Override
    public final String getRequestUrl() {
        String urlHead = UrlBuilder.buildServerUrl(ActivationState.Holder.getInstance().config);

        String postfix = "/v2/sdkPostInfo";

        return urlHead + postfix;
    }

    @Override
    public final Object parseResponse(String content) {
        return parseAdditionalInfoResponse(content);
    }

    @Override
    public final void handleResponse(Object data, int errorCode) {

    }


    /**
     * A decoding failure is logged and reported and null is returned; the log text is the same as
     * for activation parsing.
     */
    private static ProtocolField.AdditionalInfoResponse parseAdditionalInfoResponse(String content){
        ProtocolField.AdditionalInfoResponse response = null;
        try {
            response = JsonCodec.fromJson(content, ProtocolField.AdditionalInfoResponse.class);
        } catch (Exception ex) {
            Logger2.error("ChannelSDK", "parse activate response error ", ex);
            ExceptionHandler.processFatalException(ex);
        }
        return response;
    }

    /**
     * Builds the same body as an activation request but without multiSegment or local info; any
     * exception yields an empty string.
     */
    private String buildRequestJson(HashMap<String, String> params){
        String contentStr = "";
        try{
            ProtocolField.AdditionalRequest request = new ProtocolField.AdditionalRequest();

            request.deviceInfo = buildDeviceInfo(params);

            request.packageInfo = buildPackageInfo(params);
            request.sdkInfo = buildSdkInfo();
            request.timestamp = String.valueOf(System.currentTimeMillis());
            request.sessionToken = sessionToken;
            request.sourceType = sourceType;

            List<ActivationServiceInfo> serviceParams = ActivationState.Holder.getInstance().serviceInfos;
            List<ProtocolField.ServiceInfo> serviceInfos = null;
            if(serviceParams != null){
                serviceInfos = new ArrayList<ProtocolField.ServiceInfo>();
                // Null entries in the shared service list are dropped; a null list leaves
                // serviceInfos null.
                for(ActivationServiceInfo servicePara : serviceParams){
                    ProtocolField.ServiceInfo serviceInfo;
                    if(servicePara == null){
                        serviceInfo = null;
                    } else {
                        serviceInfo = new ProtocolField.ServiceInfo();
                        serviceInfo.serviceName = servicePara.getServiceName();
                        serviceInfo.serviceMessage = servicePara.getServiceMessage();
                        serviceInfo.shouldMatch = servicePara.isShouldMatch();
                    }
                    if(serviceInfo != null){
                        serviceInfos.add(serviceInfo);
                    }
                }
            }

            request.serviceInfos = serviceInfos;

            contentStr = JsonCodec.toJson(request);

        }catch(Exception e){
            Logger2.error("ChannelSDK", "build activate request json string error", e);
            ExceptionHandler.processFatalException(e);
        }
        return contentStr;
    }

}
