// Stand-in for the UC crash SDK (com.uc.crashsdk), not served by any registry: keeps the header
// info and writes every custom log to logcat; nothing is uploaded.
package com.uc.crashsdk.export;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashApi {

    private static final String TAG = "CrashApi";
    private static CrashApi sInstance;

    private final VersionInfo mVersionInfo;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();

    private CrashApi(VersionInfo versionInfo) {
        mVersionInfo = versionInfo;
    }

    /**
     * The client callbacks, the upload url and the java/native/ANR switches are accepted and not
     * used: reports stay in logcat.
     */
    public static synchronized CrashApi createInstance(Context context, CustomInfo customInfo, VersionInfo versionInfo,
            ICrashClient client, String uploadUrl, boolean enableJavaCrash, boolean enableNativeCrash,
            boolean enableAnrCrash) {
        if (sInstance == null) {
            sInstance = new CrashApi(versionInfo);
            Log.i(TAG, "crash reporting to logcat, appId=" + customInfo.mAppId + " version=" + versionInfo.mVersion
                    + " build=" + versionInfo.mBuildId + " (no upload to " + uploadUrl + ")");
        }
        return sInstance;
    }

    public void addHeaderInfo(String key, String value) {
        synchronized (mHeaders) {
            mHeaders.put(key, value);
        }
    }

    /**
     * Writes the log with the header info in front.
     */
    public boolean generateCustomLog(CustomLogInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append("custom log [").append(info.mLogType).append("] version=").append(mVersionInfo.mVersion);
        synchronized (mHeaders) {
            for (Map.Entry<String, String> e : mHeaders.entrySet()) {
                sb.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        sb.append('\n').append(info.mData);
        Log.e(TAG, sb.toString());
        return true;
    }
}
