package com.draratro.android.notification.pojo;

/**
 * 系统通知
 */
public class SystemNotify {
    public long id;
    public String title;
    public String content;
    /** 点击后打开的链接，为空时不可点 */
    public String jumpProtocol;
    public long createTime;
}
