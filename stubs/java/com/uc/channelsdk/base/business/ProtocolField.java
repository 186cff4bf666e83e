// Stand-in for the UC channel SDK: the JSON shapes of its protocol (requests and replies), read
// and written with Gson through JsonCodec.
package com.uc.channelsdk.base.business;

import java.util.HashMap;
import java.util.List;

public final class ProtocolField {

    private ProtocolField() {
    }

    public static class DeviceInfo {
        public String utdid;
        public String brand;
        public String model;
        public String osVersion;
        public int screenWidth;
        public int screenHeight;
    }

    public static class PackageInfo {
        public String packageName;
        public String versionName;
        public String bid;
        public String channel;
    }

    public static class SdkInfo {
        public String sdkVersion;
        public String appKey;
    }

    public static class AppInfo {
        public String packageName;
        public int versionCode;
        public HashMap<String, String> extra;
    }

    /** A fingerprint left on the device by an ad click. */
    public static class LocalInfo {
        public String fingerprint;
    }

    public static class ServiceInfo {
        public String serviceName;
        public String serviceMessage;
        public boolean shouldMatch;
    }

    public static class ServiceResult {
        public String serviceName;
        public String responseData;
    }

    public static class ActivationRequest {
        public List<ServiceInfo> serviceInfos;
        public DeviceInfo deviceInfo;
        public PackageInfo packageInfo;
        public SdkInfo sdkInfo;
        public String timestamp;
        public boolean multiSegment;
        public LocalInfo localInfo;
    }

    public static class MatchResult {
        public int result;
        public String bid;
        public String channel;
        public String btype;
    }

    public static class ActivationInfo {
        public String inActiveDays;
        public String cid;
        public String deeplink;
        public String activeTimestamp;
    }

    public static class ActivationResponse {
        public MatchResult matchResult;
        public ActivationInfo activationInfo;
        public List<ServiceResult> serviceResults;
        public String sessionToken;
    }

    public static class AdditionalRequest {
        public DeviceInfo deviceInfo;
        public PackageInfo packageInfo;
        public SdkInfo sdkInfo;
        public String timestamp;
        public String sessionToken;
        public String sourceType;
        public List<ServiceInfo> serviceInfos;
    }

    public static class AdditionalInfoResponse {
        public String status;
    }

    public static class AdInfo {
        public String adBid;
        public String adCh;
        public String adPosId;
        public String ucLink;
        public String targetPkgName;
        public String targetAppId;
        public String cid;
    }

    public static class ADClickRequest {
        public AdInfo adInfo;
        public AppInfo appInfo;
        public DeviceInfo deviceInfo;
        public SdkInfo sdkInfo;
    }

    public static class ADClickData {
        public LocalInfo localInfo;
        public String writeLocal;
        public String adResult;
    }

    public static class ADClickResponse {
        public ADClickData data;
    }
}
