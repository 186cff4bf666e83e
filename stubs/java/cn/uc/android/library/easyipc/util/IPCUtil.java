// Stand-in for UC's easyipc library (cn.uc.android.library.easyipc, not served). The app runs in
// one process here, so work meant for the main process runs right away, in-process.
package cn.uc.android.library.easyipc.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

public final class IPCUtil {

    private IPCUtil() {
    }

    /**
     * Runs task now if this is the app's main process (a process name without ":suffix"), else
     * not at all.
     */
    public static void runOnMainProcess(Context context, Runnable task) {
        if (isMainProcess(context)) {
            task.run();
        }
    }

    /**
     * Runs task in the main process. Every caller is in the main process in this build, so the task
     * runs inline, before this returns.
     */
    public static void execute(Context context, Runnable task) {
        task.run();
    }

    /**
     * Name of this process, e.g. "com.gallavik.pin" or "com.gallavik.pin:remote"; the package name
     * when the system does not tell.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid && !TextUtils.isEmpty(info.processName)) {
                        return info.processName;
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return context.getPackageName();
    }

    private static boolean isMainProcess(Context context) {
        String name = getCurrentProcessName(context);
        return TextUtils.isEmpty(name) || !name.contains(":");
    }
}
