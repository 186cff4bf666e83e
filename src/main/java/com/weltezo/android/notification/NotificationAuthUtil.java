/*
 * Drives the notification-permission prompt view and decides whether it should be shown at all. A
 * counter in shared preferences limits reminders: shouldRemindPermission allows a prompt only
 * while that counter is below getMaxRemindCount and notifications are off. Each
 * checkNotificationEnabled call counts one check and reports success when notifications are on. It
 * then either finishes through the listener or, from the second check on, replaces the subtitle
 * and cancel label.
 */
package com.weltezo.android.notification;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.NotificationBuilder;
import com.weltezo.android.util.SpUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.R;

public class NotificationAuthUtil {

    public static final int MAX_SHOW_COUNT = 3;

    /**
     * 最多提醒通知权限的次数
     */
    static final String KEY_NO_MORE_REMIND_NOTIF_PERM_SETTING_MAX_COUNT = "no_more_remind_notif_perm_setting_max_count";

    /**
     * Number of checkNotificationEnabled calls on this instance; it is not persisted.
     */
    private int showCount;
    private String fromPage;
    private View rootView;
    private FinishListener finishListener;

    public static int getMaxRemindCount() {
        // Logged-in users get 2 reminders, others MAX_SHOW_COUNT (3).
        return UserSession.getInstance().isLoggedIn() ? 2 : MAX_SHOW_COUNT;
    }

    public static boolean shouldRemindPermission() {
        Context context = AppContext.getContext();

        // Example: a logged-in user with the counter at 2 gets false, since 2 is not below 2; with
        // the counter at 1 and notifications off the result is true.
        if (SpUtils.getInt(context, KEY_NO_MORE_REMIND_NOTIF_PERM_SETTING_MAX_COUNT) < getMaxRemindCount()
                && !NotificationBuilder.isNotificationEnabled(context)) {
            return true;
        }
        return false;
    }

    public interface FinishListener {
        void onFinish(boolean manualClose);
    }

    public NotificationAuthUtil(View rootView, String fromPage) {
        this.rootView = rootView;
        this.fromPage = fromPage;
    }

    public void initViews() {
        ViewUtils.setThrottledClickListener(rootView.findViewById(R.id.btn_auth), view -> onOpenClick(view));
        ViewUtils.setThrottledClickListener(rootView.findViewById(R.id.tv_cancel), view -> onSkipClick(view));
    }

    private void onOpenClick(View view) {
        StatUtil.statClick("all_page", "msg_open")
                .put("type", fromPage)
                .report();
        NotificationBuilder.openNotificationSettings(rootView.getContext());
    }

    private void onSkipClick(View view) {
        StatUtil.statClick("all_page", "msg_skip")
                .put("type", fromPage)
                .report();
        if (showCount > 1) {
            // 100 exceeds either limit, so later shouldRemindPermission calls return false and a
            // noOverlay check with notifications off finishes at once.
            SpUtils.putInt(rootView.getContext(), KEY_NO_MORE_REMIND_NOTIF_PERM_SETTING_MAX_COUNT, 100);
        }
        if (finishListener != null) {
            finishListener.onFinish(true);
        }
    }

    public void setCancelVisible(boolean visible) {
        rootView.findViewById(R.id.tv_cancel).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void checkNotificationEnabled(boolean noOverlay) {
        showCount++;

        boolean isNotified = NotificationBuilder.isNotificationEnabled(rootView.getContext());
        // 上报成功
        if (isNotified) {
            StatUtil.statResult("all_page", "msg_suc")
                    .put("type", fromPage)
                    .report();
        }

        // The comparison is strict: a counter equal to the limit does not finish here, though
        // shouldRemindPermission already treats it as used up.
        if (isNotified || (noOverlay && SpUtils.getInt(rootView.getContext(), KEY_NO_MORE_REMIND_NOTIF_PERM_SETTING_MAX_COUNT) > getMaxRemindCount())) {
            if (finishListener != null) {
                finishListener.onFinish(false);
            }
        } else {
            // The first check keeps the layout's own texts; later ones, such as after returning
            // from settings with notifications still off, replace them.
            if (showCount > 1) {
                ((TextView) rootView.findViewById(R.id.tv_subtitle)).setText("小犀发现你未开启通知，可能会错过好友消息和重要活动消息哦！");
                ((TextView) rootView.findViewById(R.id.tv_cancel)).setText("不再提醒");
            }
        }
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void reportEvent(String event) {
        StatUtil.statEvent("all_page", event)
                .put("type", fromPage)
                .report();
    }
}
