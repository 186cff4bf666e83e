package com.draratro.android.notification.pojo;

import com.draratro.android.http.ListData;

/**
 * 通知中心首页数据：评论通知列表，以及互动通知的未读数
 */
public class CommentNotificationWrapper {
    public ListData<ExpandedNotification> noticeList;
    public int interactUnreadCount;
}
