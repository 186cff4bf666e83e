/*
 * Connects the app to the crash SDK. Its single instance builds the CrashApi with crash-log
 * settings and version info, registers itself as the crash client and adds userId and channel
 * headers. reportNormalException turns a caught Throwable's stack trace into a "java" custom log
 * that is uploaded at once. Every client callback does nothing, except onBeforeUploadLog, which
 * passes the file through unchanged.
 */
package com.weltezo.android.manager;

import android.content.Context;

import com.evroza.android.poster.iface.IExceptionReporter;
import com.weltezo.android.util.AppInfo;
import com.weltezo.android.util.ChannelUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.CustomLogInfo;
import com.uc.crashsdk.export.ICrashClient;
import com.uc.crashsdk.export.VersionInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements IExceptionReporter, ICrashClient {

    private static volatile CrashReporter instance;

    private Context context;
    /**
     * Static, yet assigned in the constructor; getInstance ensures the constructor normally runs
     * only once.
     */
    private static CrashApi crashApi;

    private CrashReporter() {
        context = AppContext.getContext();
        crashApi = CrashApi.createInstance(context, createCustomInfo(), createVersionInfo(),
                this, "http://up4.ucweb.com:8012/upload", true, true, true);
        // Must run after createInstance, because initHeaders writes to crashApi.
        initHeaders();
    }

    public static CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null) {
                    instance = new CrashReporter();
                }
            }
        }
        return instance;
    }

    private CustomInfo createCustomInfo() {
        CustomInfo customInfo = new CustomInfo();
        customInfo.mCrashLogsFolderName = "Crash";
        customInfo.mAppId = "CRASH_SDK_APP_ID_PLACEHOLDER";
        customInfo.mPrintStackInfos = true;
        customInfo.mEnableStatReport = true;
        customInfo.mUploadUcebuCrashLog = true;
        customInfo.mIsInternational = false;
        customInfo.mBackupLogs = true;
        customInfo.mZipLog = true;
        // Turns the SDK's debug mode on only in debug builds.
        customInfo.mDebug = AppContext.isDebug();
        return customInfo;
    }

    private VersionInfo createVersionInfo() {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.mVersion = AppInfo.getVersionName(context);
        versionInfo.mBuildId = "200119174706";
        AppLogger.info("mVersion = %s,mBuildId = %s", versionInfo.mVersion, versionInfo.mBuildId);
        return versionInfo;
    }

    private void initHeaders() {
        // Reads UserSession once at construction, so the header holds the id known at that moment,
        // or 0 when no user is loaded. This class never refreshes it after a later login or
        // logout.
        crashApi.addHeaderInfo("userId", String.valueOf(UserSession.getInstance().getUserId()));
        crashApi.addHeaderInfo("channel", ChannelUtils.getMarket());
    }

    @Override
    public void reportNormalException(Throwable e) {
        // Renders the full stack trace, including causes, into a string, which becomes the body of
        // the custom log.
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));

        final StringBuffer localAssistInfos = new StringBuffer(writer.toString());
        CustomLogInfo info = new CustomLogInfo(localAssistInfos, "java");
        // Asks the SDK to upload this log right away instead of waiting for a later batch.
        info.mUploadNow = true;
        crashApi.generateCustomLog(info);
    }

    @Override
    public void onAddCrashStats(String callbackInfo, int nativeLogCount, int maxNativeLogCount) {

    }

    @Override
    public void onCrashRestarting(boolean isJavaCrash) {

    }

    @Override
    public void onClientProcessLogGenerated(String logType, File logFile, String uploadedLogFileName) {

    }

    @Override
    public void onLogGenerated(File crashInfo, String crashID) {

    }

    @Override
    public String onGetCallbackInfo(String logDirPath, boolean latest) {
        return null;
    }

    @Override
    public File onBeforeUploadLog(File logFile) {
        // Returning the same file uploads the log unchanged.
        return logFile;
    }
}
