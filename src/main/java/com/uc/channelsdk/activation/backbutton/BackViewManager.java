/*
 * Shows a back button as an overlay window and handles its click. showView swaps any current
 * overlay for a new one through the WindowManager in windowRef. removeBackView takes the overlay
 * down through the context's window service. goBack removes the button, sends a click statistic
 * and opens either the link's back page in the source package or that package's launch screen.
 * backView and backLink are set while a button is shown and are cleared together on removal.
 */
package com.uc.channelsdk.activation.backbutton;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.uc.channelsdk.activation.export.UCLink;
import com.uc.channelsdk.activation.parse.ActivationState;
import com.uc.channelsdk.activation.parse.LinkMapper;
import com.uc.channelsdk.base.util.Logger2;
import com.uc.channelsdk.base.util.PackageUtil;
import com.uc.channelsdk.base.exception.ExceptionHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/*
在最前端显示一个返回按钮，
用户点击后会返回指定的界面
如果未指定界面或打开指定界面失败，则启动来源应用
 */
public final class BackViewManager {
    /**
     * The overlay currently added to the window, or null when none is shown; removeBackView treats
     * null as nothing to do.
     */
    View backView;
    WeakReference<WindowManager> windowRef;
    /**
     * Pending delayed task that swaps the button; LinkDispatcher cancels and replaces it so only
     * one is scheduled.
     */
    Runnable dismissTask;
    UCLink backLink;
    Context context;

    public BackViewManager(Context context) {
        this.context = context;
    }

    public final void removeBackView() {
        if (backView == null) {
            return;
        }
        try {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            manager.removeViewImmediate(backView);
        } catch (Exception e) {
            Logger2.log("BackViewManager", "Remove view failed");
            ExceptionHandler.processFatalException(e);
        }
        // Both fields are cleared even if removal threw, so a later call returns early instead of
        // retrying.
        backView = null;
        backLink = null;
    }

    /**
     * Scales by the density ratio against the 160 dpi baseline, e.g. 25 dp at 480 dpi gives 25 * 3
     * = 75 px.
     */
    static float dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (dp * (metrics.densityDpi / 160f));
    }

    final void showView(View nextView) {
        // Without a window manager reference nothing changes, not even backView.
        if (windowRef == null) {
            return;
        }
        WindowManager windowManager = windowRef.get();
        // The old overlay is removed first so buttons never stack; a failure here is treated as
        // harmless.
        if (windowManager != null && backView != null) {
            try {
                windowManager.removeViewImmediate(backView);
            } catch (Exception e) {
                Logger2.log("BackViewManager", "Can't remove current view, it's not a real problem");
                ExceptionHandler.processSilentException(e);
            }
        }
        // backView takes the new view even when the window manager has been collected; it is then
        // stored but never added.
        backView = nextView;
        if (windowManager != null) {
            try {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // The window neither takes focus nor blocks touches outside its bounds, so the app
                // underneath keeps receiving input.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN;
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.format = PixelFormat.RGBA_8888;
                params.gravity = Gravity.TOP | Gravity.LEFT;

                int left = (int) dpToPx(0, context);
                // Integer division happens before the multiply: a 1920 px tall screen gives 1920 /
                // 4 * 3 = 1440 px from the top.
                int top = PackageUtil.getScreenSize(context).y / 4 * 3;
                params.x = left;
                params.y = top;
                params.alpha = 1f;

                windowManager.addView(backView, params);
            } catch (Exception e) {
                Logger2.log("BackViewManager", "Can't add view");
                ExceptionHandler.processFatalException(e);
            }
        }
    }

    // 点击返回按钮后的处理
    void goBack(UCLink link) {
        removeBackView();
        String packageName = link.getSrcPackageName();
        PackageManager packageManager = context.getPackageManager();

        // The back page is used only when the link carries an action; otherwise control goes
        // straight to the launch screen.
        String backPage = link.getAction() == null ? null : link.getBackPage();
        // 统计
        HashMap<String, String> clickParams = LinkMapper.buildParams(link);
        clickParams.put("rt_ac", backPage);
        ActivationState.Holder.getInstance().statSender.send("a_cl_bk", clickParams);

        // 去指定返回 Activity
        if (backPage != null) {
            Intent backIntent = new Intent();
            backIntent.setClassName(packageName, backPage);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The explicit intent is started only if its first match is an exported activity,
            // because a non-exported activity of another app can't be started from here.
            List<ResolveInfo> list = packageManager.queryIntentActivities(backIntent, PackageManager.MATCH_DEFAULT_ONLY);
            ResolveInfo resolved = (list != null && list.size() > 0) ? list.get(0) : null;
            // 可用
            if (resolved != null && resolved.activityInfo != null && resolved.activityInfo.exported) {
                try {
                    context.startActivity(backIntent);
                    // Returning skips the launch-screen fallback; if starting throws, control
                    // falls through to it.
                    return;
                } catch (Exception e) {
                    Logger2.logError("BackViewManager", "Can't start activity " + backPage);
                    ExceptionHandler.processFatalException(e);
                }
            }
        }
        // 返回至来源应用的启动界面
        try {
            // Any exception while getting or starting the launch intent is logged and passed to
            // the fatal handler, and no screen is opened.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger2.logError("BackViewManager", "Can't start launcher activity of package " + packageName);
            ExceptionHandler.processFatalException(e);
        }
    }

}
