// Stand-in for the UC crash SDK: callbacks of the crash client.
package com.uc.crashsdk.export;

import java.io.File;

public interface ICrashClient {
    void onAddCrashStats(String callbackInfo, int nativeLogCount, int maxNativeLogCount);

    void onCrashRestarting(boolean isJavaCrash);

    void onClientProcessLogGenerated(String logType, File logFile, String uploadedLogFileName);

    void onLogGenerated(File crashInfo, String crashId);

    String onGetCallbackInfo(String logDirPath, boolean latest);

    File onBeforeUploadLog(File logFile);
}
