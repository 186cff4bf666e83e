/*
 * Builds, sends and interprets one activation request of type 0, 1 or 2. The type picks the
 * endpoint path, while the JSON body comes from the shared ActivationState holder's request params
 * and service list plus the local info stored by loadLocalInfo. handleResponse turns the parsed
 * reply into a ChannelMatchResult, gives it to the match handler, may dispatch the returned deep
 * link, forwards the session token to the listener and reports a stats event. The handler, link
 * observer and listener are package fields that the creator sets before sending, and any of them
 * may be null.
 */
package com.uc.channelsdk.activation.request;

import android.content.Context;
import android.net.Uri;

import com.uc.channelsdk.activation.core.UCLinkParser;
import com.uc.channelsdk.activation.export.ActivationServiceInfo;
import com.uc.channelsdk.activation.export.ActivationServiceResponse;
import com.uc.channelsdk.activation.export.Bridge;
import com.uc.channelsdk.activation.export.ChannelMatchResult;
import com.uc.channelsdk.activation.export.UCLink;
import com.uc.channelsdk.activation.parse.ActivationState;
import com.uc.channelsdk.activation.backbutton.LinkDispatcher;
import com.uc.channelsdk.base.business.ProtocolField;
import com.uc.channelsdk.base.business.ProtocolRequest;
import com.uc.channelsdk.base.business.RequestQueue;
import com.uc.channelsdk.base.exception.ExceptionHandler;
import com.uc.channelsdk.base.util.Logger2;
import com.uc.channelsdk.base.util.StringUtil;
import com.uc.channelsdk.base.util.UrlBuilder;
import com.uc.channelsdk.base.util.json.JsonCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ActivationTask extends ProtocolRequest {

    /**
     * 0 means new install, 1 replace install and 2 reticent user, as chosen by
     * ActivationController.buildTask.
     */
    private int activationType = -1;
    private ProtocolField.LocalInfo localInfo;
    private final boolean userInvoked;
    private RequestQueue extraParams = new RequestQueue();
    SessionListener sessionListener;
    Bridge.ChannelMatchHandler matchHandler;
    LinkDispatcher linkObserver;

    /**
     * Implemented by ActivationController: onSessionToken receives the token from each parsed
     * response, and isMultiSegmentEnabled fills the request's multiSegment flag.
     */
    public interface SessionListener {
        boolean onSessionToken(String token);
        boolean isMultiSegmentEnabled();
    }

    public ActivationTask(Context context, int type, boolean userInvoked) {
        super(context);
        this.requestMode = 2;
        this.activationType = type;
        this.userInvoked = userInvoked;
    }

    @Override
    public final String getRequestBody() {
        HashMap<String, String> params = ActivationState.Holder.getInstance().getRequestParams();
        return buildRequestJson(params);
    }

    /**
     * Unknown types return an empty string instead of a URL; e.g. type 1 yields the server base
     * built from the config followed by /v2/sdkCover.
     */
    @Override
    public final String getRequestUrl() {
        String urlHead = UrlBuilder.buildServerUrl(ActivationState.Holder.getInstance().config);

        String postfix;
        switch (activationType){
            case 0 : postfix = "/v2/sdkActive"; break;
            case 1 : postfix = "/v2/sdkCover"; break;
            case 2 : postfix = "/v2/sdkPullActive"; break;
            default: return "";
        }

        return urlHead + postfix;
    }

    @Override
    public final void loadLocalInfo() {
        localInfo = RequestQueue.getLocalInfo();
    }

    /**
     * Returns null when the content cannot be decoded, and handleResponse treats that as no
     * response.
     */
    @Override
    public final Object parseResponse(String content) {
        return parseActivationResponse(content);
    }

    @Override
    public final void handleResponse(Object response, int code) {
        // A null response, as after failed parsing, skips building a result: the handler still
        // gets the code with a null result, no link is dispatched, no token is forwarded, and the
        // stats event carries only the code, the userInvoked flag and the type.
        ProtocolField.ActivationResponse synResp = (ProtocolField.ActivationResponse) response;

        ChannelMatchResult result = null;
        if(synResp != null){
            result = new ChannelMatchResult();


            ProtocolField.MatchResult matchResponse = synResp.matchResult;
            // Each section of the reply is optional; missing match or activation info leaves the
            // corresponding result fields at their defaults.
            if(matchResponse != null){
                result.result = matchResponse.result;
                result.bid = matchResponse.bid;
                result.ch = matchResponse.channel;
                result.btype = matchResponse.btype;
            }

            if(synResp.activationInfo != null){
                result.inActiveDays = synResp.activationInfo.inActiveDays;
                result.cid = synResp.activationInfo.cid;
                UCLink ucLink = null;
                String linkUrl = synResp.activationInfo.deeplink;
                // The deep link is parsed only when non-empty and is tagged with link source 1
                // only when parsing produced a link.
                if(!StringUtil.isEmpty(linkUrl)){
                    ucLink = UCLinkParser.parse(Uri.parse(linkUrl));
                }
                if(ucLink != null) {
                    ucLink.setLinkSource(1);
                }
                result.ucLink = ucLink;
                result.activeTimestamp = synResp.activationInfo.activeTimestamp;
            }

            List<ProtocolField.ServiceResult> serviceResults = synResp.serviceResults;
            // Service replies are copied one to one in server order; a missing list leaves
            // result.serviceResponses unset.
            if(serviceResults != null){
                List<ActivationServiceResponse> serviceResponses = new ArrayList<ActivationServiceResponse>();
                for(ProtocolField.ServiceResult serviceResult : serviceResults){
                    ActivationServiceResponse serviceResponse = new ActivationServiceResponse();
                    serviceResponse.setServiceName(serviceResult.serviceName);
                    serviceResponse.setResponseData(serviceResult.responseData);
                    serviceResponses.add(serviceResponse);
                }
                result.serviceResponses = serviceResponses;
            }

            result.requestType = this.activationType;

        }
        if(matchHandler != null){
            matchHandler.onReceiveMatchResult(code, result);
        }
        // Automatic dispatch happens only for requests the user did not invoke and only when a
        // link was parsed; cold is false for new-install requests (type 0) and true for types 1
        // and 2.
        if(linkObserver != null && !this.userInvoked && result != null && result.ucLink != null){
            boolean cold = true;
            if(this.activationType == 0){
                cold = false;
            }
            linkObserver.dispatch(result.ucLink, true, cold);
        }

        if(synResp != null){
            // The listener, normally the controller, ignores empty tokens and may hold the token
            // until tokenReady allows sending it.
            SessionListener listener = sessionListener;
            if(listener != null){
                listener.onSessionToken(synResp.sessionToken);
            }
        }


        // The stats event holds the error code, the userInvoked flag and the request type, then
        // match and activation fields when present; it is sent on failure as well.
        HashMap<String, String> logInfo = new HashMap<String, String>();
        logInfo.put("err_cd", String.valueOf(code));
        logInfo.put("uk_ivk", String.valueOf(this.userInvoked));
        logInfo.put("rt_tp", String.valueOf(this.activationType));

        if(synResp != null){
            ProtocolField.MatchResult matchResponse = synResp.matchResult;
            if(matchResponse != null){
                logInfo.put("mh_rt", String.valueOf(matchResponse.result));
                logInfo.put("mh_ch", matchResponse.channel);
                logInfo.put("mh_bid", matchResponse.bid);
                logInfo.put("mh_bt", matchResponse.btype);
            }

            if(synResp.activationInfo != null){
                logInfo.put("dp_lk", synResp.activationInfo.deeplink);
                logInfo.put("cid", synResp.activationInfo.cid);
                logInfo.put("inActiveDays", synResp.activationInfo.inActiveDays);
            }

        }


        ActivationState.Holder.getInstance().statSender.send("a_re_re", logInfo);
    }


    /**
     * Any exception from JSON decoding is logged and passed to ExceptionHandler, and null is
     * returned.
     */
    private static ProtocolField.ActivationResponse parseActivationResponse(String content){
        ProtocolField.ActivationResponse response = null;
        try {
            response = JsonCodec.fromJson(content, ProtocolField.ActivationResponse.class);
        } catch (Exception ex) {
            Logger2.error("ChannelSDK", "parse activate response error ", ex);
            ExceptionHandler.processFatalException(ex);
        }
        return response;
    }

    /**
     * On any exception while assembling or encoding, the error is logged and reported and the
     * empty string is returned as the body.
     */
    private String buildRequestJson(HashMap<String, String> params){
        String contentStr = "";
        try{
            ProtocolField.ActivationRequest request = new ProtocolField.ActivationRequest();

            List<ActivationServiceInfo> serviceParams = ActivationState.Holder.getInstance().serviceInfos;
            List<ProtocolField.ServiceInfo> serviceInfos = null;
            if(serviceParams != null){
                serviceInfos = new ArrayList<ProtocolField.ServiceInfo>();
                // Null entries in the shared service list are skipped, so e.g. a list of [a, null,
                // b] sends two service infos; a null list sends serviceInfos as null.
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
            request.deviceInfo = buildDeviceInfo(params);
            request.packageInfo = buildPackageInfo(params);
            request.sdkInfo = buildSdkInfo();
            // Stamped with the wall-clock time in milliseconds at the moment the body is built,
            // not when the task was created.
            request.timestamp = String.valueOf(System.currentTimeMillis());

            SessionListener listener = sessionListener;
            // Without a listener, multiSegment keeps its default value.
            if(listener != null){
                request.multiSegment = listener.isMultiSegmentEnabled();
            }

            // Holds whatever loadLocalInfo last stored, or null if it has not run for this task.
            request.localInfo = localInfo;

            contentStr = JsonCodec.toJson(request);
        }catch(Exception e){
            Logger2.error("ChannelSDK", "build activate request json string error", e);
            ExceptionHandler.processFatalException(e);
        }
        return contentStr;
    }


}
