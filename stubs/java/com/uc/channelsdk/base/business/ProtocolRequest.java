// Stand-in for the UC channel SDK: a request of the activation protocol; adds the package info
// the app reported, and hands the reply to handleResponse.
package com.uc.channelsdk.base.business;

import android.content.Context;

import java.util.HashMap;

public abstract class ProtocolRequest extends BaseRequest {

    /** How the request is sent (2: POST with a JSON body). */
    protected int requestMode;

    protected ProtocolRequest(Context context) {
        super(context);
    }

    public abstract void handleResponse(Object response, int errorCode);

    @Override
    public final void onResponse(Object response, int errorCode) {
        handleResponse(response, errorCode);
    }

    protected ProtocolField.PackageInfo buildPackageInfo(HashMap<String, String> params) {
        ProtocolField.PackageInfo info = new ProtocolField.PackageInfo();
        if (context != null) {
            info.packageName = context.getPackageName();
        }
        if (params != null) {
            info.versionName = params.get("sver");
            info.bid = params.get("bid");
            info.channel = params.get("ch");
        }
        return info;
    }
}
