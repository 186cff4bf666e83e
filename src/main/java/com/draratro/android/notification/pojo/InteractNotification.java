package com.draratro.android.notification.pojo;

/**
 * 互动通知（点赞、关注）
 */
public class InteractNotification extends CommonNotification {
}
