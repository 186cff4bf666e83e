/*
 * Gathers device identifiers and a tagged user agent, sends them to the install-log endpoint, and
 * records success in a boolean preference that hasUploadedInstallLog reads back. reportInstallLog
 * runs the request on the io scheduler and delivers the result on the main thread. Only a
 * successful response sets the flag, so a failed upload leaves it false. Any exception while
 * gathering values or building the request is caught and printed, and nothing is sent.
 */
package com.gallavik.pin.install;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.weltezo.android.util.SpUtils;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.DeviceUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class InstallLogReporter {

    private void markInstallLogUploaded(Context context) {
        SpUtils.putBoolean(context, "has_upload_install_log", true);
    }

    public boolean hasUploadedInstallLog(Context context) {
        return SpUtils.getBoolean(context, "has_upload_install_log", false);
    }

    @SuppressLint("CheckResult")
    public void reportInstallLog(Context context) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId requires the phone-state permission. Without it a SecurityException is
            // thrown, and the outer catch swallows it, so the request is never built.
            String IMEI = telephonyManager.getDeviceId();
            String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String mac = DeviceUtils.getMacAddress(context);
            // A fixed suffix is appended to the user agent, and the request's last argument is the
            // constant string "0".
            String ua = DeviceUtils.getUserAgent(context) + "_androidtuding";

            AppLogger.log("IMEI:" + IMEI + ", androidId:" + androidId + ", mac:" + mac + ", ua:" + ua);
            Observable<Response> observable = ApiManager.getInstance()
                    .getApiService()
                    .reportInstallLog(IMEI, mac, androidId, ua, "0")
                    .compose(RxSchedulers.transformer())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            // The error path only prints the stack trace, so the preference stays false and a
            // later call can send again.
            observable.subscribe(response -> onInstallLogReported(context, response), error -> onReportError(error));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void onInstallLogReported(Context context, Response response) throws Exception {
        markInstallLogUploaded(context);
    }

    private static void onReportError(Throwable e) throws Exception {
        e.printStackTrace();
    }
}
