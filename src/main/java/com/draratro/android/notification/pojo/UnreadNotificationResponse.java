package com.draratro.android.notification.pojo;

/**
 * 各类通知的未读数
 */
public class UnreadNotificationResponse {
    public int interactUnreadCount;
    public int homeUnreadCount;
    public int systemUnreadCount;
    public int totalUnreadCount;
}
