package com.draratro.android.notification.view;

import com.draratro.android.notification.pojo.InteractNotification;

/**
 * 互动通知（点赞、关注）的一行
 */
public class InteractNotificationView extends NotificationItemBinder<InteractNotification> {
}
