// Stand-in for the UC crash SDK: one custom log (text and type) for CrashApi.generateCustomLog.
package com.uc.crashsdk.export;

public class CustomLogInfo {
    public boolean mUploadNow;
    final StringBuffer mData;
    final String mLogType;

    public CustomLogInfo(StringBuffer data, String logType) {
        mData = data;
        mLogType = logType;
    }
}
