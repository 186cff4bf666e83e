/*
 * Shows the notification-permission prompt as a centred, dimmed dialog that a tap outside does not
 * close. Each dialog creation adds one to the stored remind counter, which NotificationAuthUtil
 * compares with its limit. The util owns the buttons, and the dialog dismisses itself whenever the
 * util reports finish.
 */
package com.weltezo.android.notification;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.util.SpUtils;
import com.draratro.android.stat.PageName;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

import java.util.Map;

@PageName("all_page")
public class NotificationAuthDialogFragment extends WeltezoBaseDialogFragment {

    // type
    public static final String EXTRA_FROM_PAGE = "extra_from_page";

    private NotificationAuthUtil mAuthUtil;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Runs before the dialog is built and again on each recreation, so every creation counts
        // as one reminder.
        SpUtils.increaseInt(getContext(), NotificationAuthUtil.KEY_NO_MORE_REMIND_NOTIF_PERM_SETTING_MAX_COUNT);
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        lp.gravity = Gravity.CENTER;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0.3f;

        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private String fromPage() {
        // Falls back to an empty string when the argument is absent.
        return getArgumentsSafe().getString(EXTRA_FROM_PAGE, "");
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        Map<String, String> params = super.statPageShowPublicParams();
        params.put("type", fromPage());
        return params;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAuthUtil = new NotificationAuthUtil(view, fromPage());
        mAuthUtil.initViews();
        // Manual skip and automatic finish both just dismiss; the flag is not used here.
        mAuthUtil.setFinishListener(isManualClose -> dismiss());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_notification_auth;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the settings screen, so enabling
        // notifications there dismisses the dialog. mAuthUtil is set in onViewCreated, which comes
        // before onResume.
        mAuthUtil.checkNotificationEnabled(true);
    }
}
