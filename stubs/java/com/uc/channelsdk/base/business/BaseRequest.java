// Stand-in for the UC channel SDK: one request to the SDK's server (url, JSON body, reply
// parsing and handling) and the device/SDK/app parts every request body carries.
package com.uc.channelsdk.base.business;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.uc.channelsdk.base.business.ConfigHolder;
import com.uc.channelsdk.base.util.PackageUtil;

import java.util.HashMap;

public abstract class BaseRequest {

    /** Version reported as the SDK's. */
    static final String SDK_VERSION = "stand-in";

    protected final Context context;

    protected BaseRequest(Context context) {
        this.context = context;
    }

    public abstract String getRequestUrl();

    public abstract String getRequestBody();

    public abstract Object parseResponse(String content);

    public abstract void onResponse(Object response, int errorCode);

    /** Reads what the request needs from the device before its body is built. */
    public void loadLocalInfo() {
    }

    protected ProtocolField.DeviceInfo buildDeviceInfo(HashMap<String, String> params) {
        ProtocolField.DeviceInfo info = new ProtocolField.DeviceInfo();
        info.utdid = params == null ? null : params.get("utdid");
        info.brand = Build.BRAND;
        info.model = Build.MODEL;
        info.osVersion = Build.VERSION.RELEASE;
        if (context != null) {
            Point size = PackageUtil.getScreenSize(context);
            info.screenWidth = size.x;
            info.screenHeight = size.y;
        }
        return info;
    }

    protected ProtocolField.SdkInfo buildSdkInfo() {
        ProtocolField.SdkInfo info = new ProtocolField.SdkInfo();
        info.sdkVersion = SDK_VERSION;
        info.appKey = ConfigHolder.ConfigInstance.getInstance().appKey;
        return info;
    }

    protected ProtocolField.AppInfo buildAppInfo(HashMap<String, String> params) {
        ProtocolField.AppInfo info = new ProtocolField.AppInfo();
        if (context != null) {
            info.packageName = context.getPackageName();
            info.versionCode = PackageUtil.getVersionCode(context);
        }
        info.extra = params;
        return info;
    }
}
