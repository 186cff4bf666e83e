/*
 * Builds the parameter set attached to every API call. Device and app values are gathered once
 * into a static map, and each call adds an encrypted session ID and the market channel.
 * buildParams returns a fresh sorted map that callers may change, while getCommonParams hands out
 * the shared map itself. toQueryString flattens a map in key order for signing, and getUserAgent
 * builds a comma-separated client string.
 */
package com.draratro.android.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.AppInfo;
import com.weltezo.android.util.ChannelUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.LabelUtils;
import com.ut.device.UTDevice;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Common parameters of all API
 */
public class CommonParams {
    private final static Map<String, String> COMMON_PARAMS;
    static {
        // Runs on first use of the class, so AppContext must already hold a context by then.
        Context context = AppContext.getContext();
        COMMON_PARAMS = new ArrayMap<>();
        COMMON_PARAMS.put("platformID", "1");
        COMMON_PARAMS.put("vc", String.valueOf(AppInfo.getVersionCode(context)));
        COMMON_PARAMS.put("vn", AppInfo.getVersionName(context));
        COMMON_PARAMS.put("utdid",UTDevice.getUtdid(context));
        COMMON_PARAMS.put("osver", Build.VERSION.RELEASE);
        COMMON_PARAMS.put("brand", Build.BRAND);
        COMMON_PARAMS.put("appCode", "tuding");
        COMMON_PARAMS.put("model", Build.MODEL);
        COMMON_PARAMS.put("bizTypes", LabelUtils.getIdsString());
    }

    public static Map<String, String> buildParams() {
        // A TreeMap keeps the keys sorted, which fixes the order later used for headers, form
        // fields, query parameters and the signing string.
        Map<String, String> params = new TreeMap<>();
        params.putAll(COMMON_PARAMS);
        String sessionId = UserSession.getInstance().getSessionId();
        // if sessionId is null or empty, drop it
        if (!TextUtils.isEmpty(sessionId)) {
            // The session ID is sent only in encrypted form. If encryption yields null or an empty
            // string, the key is left out.
            String encryptSessionId = SecurityGuardHelper.getInstance().encrypt(sessionId);
            if (!TextUtils.isEmpty(encryptSessionId)) {
                params.put("sessionID", encryptSessionId);
            }
        }
        params.put("channel", ChannelUtils.getMarket());
        AppLogger.log("what the hell:%s", TextUtils.isEmpty(sessionId) ? sessionId : "***");
        return params;
    }

    public static Map<String, String> getCommonParams() {
        // Returns the live static map, so any change a caller makes shows up in every later
        // buildParams result.
        return COMMON_PARAMS;
    }

    public static String toQueryString(Map<String, String> params) {
        // Copies into a TreeMap so pairs come out in key order and the caller's map is left
        // untouched. Pairs are joined with no separator, so {b=2, a=1} gives "a=1b=2".
        params = new TreeMap<>(params);
        Set<String> keySet = params.keySet();
        Iterator<String> iterator = keySet.iterator();
        StringBuilder sb = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = params.get(key);
            sb.append(key)
                    .append("=")
                    .append(value);
        }
        return sb.toString();
    }

    public static String getUserAgent() {
        return "qxClient/" + AppInfo.getVersionCode(AppContext.getContext()) + "," + AppInfo.getVersionName(AppContext.getContext()) + "," + Build.BRAND + "," + Build.MODEL + "," + Build.VERSION.RELEASE;
    }
}
