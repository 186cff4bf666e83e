package com.draratro.android.notification.pojo;

/**
 * 请求重新查询未读通知数（收到评论类推送时由 MainProcessService 发出）
 */
public class RequestQueryUnreadNotificationEvent {
}
