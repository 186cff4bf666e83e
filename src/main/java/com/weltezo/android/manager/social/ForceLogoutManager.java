/*
 * Reacts to server responses that mean the session is over. For the not-logged-in and kicked-out
 * codes it clears the messenger and logs out locally. If the app is in the foreground, it then
 * shows a non-cancelable dialog on the top activity, whose confirm button logs out again and opens
 * the main activity. The singleton holds alertDialog: it is set when a dialog is built and cleared
 * when that dialog is dismissed, and while it is non-null handleResponse starts no other dialog.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DialogUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.Response;
import com.melbelio.easylib.manager.ActivityManager;
import com.melbelio.easylib.util.LifecycleTracker;
import com.gallavik.pin.R;

/**
 * 统一处理本地AlertDialog + 界面跳转 逻辑。
 */
public class ForceLogoutManager {

    private AlertDialog alertDialog;

    private ForceLogoutManager() {
    }

    private static class SingletonHolder {
        private static ForceLogoutManager INSTANCE_HOLDER_FIELD = new ForceLogoutManager();
    }

    public static ForceLogoutManager getInstance() {
        return SingletonHolder.INSTANCE_HOLDER_FIELD;
    }

    /**
     * 处理Response
     * 1) 401 已退出登入, 请重新登入 - 用户已经退出登入。
     * 2) 413 当前账号已在另一台设备登录，您已被下线 - 被互踢时候, 需要重新本地退出登入
     *
     * @param response 入参response
     */
    public void handleResponse(final Response response) {
        // Checked first, so a response that arrives with no logged-in user changes nothing and
        // shows no dialog.
        if (!UserSession.getInstance().isLoggedIn()) {
            return;
        }

        //如果是401, 说明token已经过期
        if (Response.CODE_NOT_LOGIN == response.code || Response.CODE_LOGIN_KICK_OUT == response.code) {
            UserSession.getInstance().clearMessenger();
            UserSession.getInstance().logout();

            // The dialog is skipped in the background, but the logout above has already happened.
            if (this.alertDialog == null && ActivityManager.getInstance().isForeground()) {
                Activity topActivity = ActivityManager.getInstance().getTopActivity();
                if (topActivity != null) {
                    showSessionDialog(topActivity, response.code);
                }
            }
        }
    }

    private void showSessionDialog(final Context baseActivity, int code) {
        // A value of 0 means there is no message for the code, and no dialog is posted.
        int dialogMsgRes = 0;
        if (code == Response.CODE_NOT_LOGIN) {
            dialogMsgRes = R.string.session_invalid;
        }
        if (code == Response.CODE_LOGIN_KICK_OUT) {
            dialogMsgRes = R.string.login_kick_out;
        }
        final int dialogMsg = dialogMsgRes;

        if (dialogMsg == 0) {
            return;
        }

        // The dialog is built later in the posted task rather than in this call.
        AppContext.post(() -> this.showKickOutDialog(baseActivity, dialogMsg));
    }

    private void showKickOutDialog(final Context baseActivity, int dialogMsg) {
        // The posted task may run after the activity has gone, so it checks again before building
        // a dialog on it.
        if (!LifecycleTracker.isAlive(baseActivity)) {
            return;
        }

        alertDialog = DialogUtils.newCommonDialog(baseActivity)
                .setMessageRes(dialogMsg)
                .setNegativeVisibility(8)
                .setCancelable(false)
                .setPositiveListener((dialog, which) -> onDialogConfirmed(baseActivity, dialog, which))
                .setOnDismissListener(dialog -> onDialogDismissed(dialog))
                .create();
        // Together with setCancelable(false), this leaves the positive button as the only way to
        // close the dialog.
        alertDialog.setCanceledOnTouchOutside(false);

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * Logs out once more, then opens the main activity with the tab_home argument. Dismissing
     * afterwards fires onDialogDismissed.
     */
    private static void onDialogConfirmed(Context baseActivity, DialogInterface dialog, int which) {
        UserSession.getInstance().logout();
        ActivityNavigator.startMainActivityForLogout(baseActivity, "tab_home");
        dialog.dismiss();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // Clearing the field lets the next qualifying response show a new dialog.
        alertDialog = null;
    }
}
