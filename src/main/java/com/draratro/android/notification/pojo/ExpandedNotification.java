package com.draratro.android.notification.pojo;

/**
 * 通知中心列表里的评论通知，可跳转到评论所在位置、可直接回复
 */
public class ExpandedNotification extends CommonNotification {
    /** 通知对应的评论 id */
    public long noticeId;
    /** 评论所属内容的业务类型 */
    public int bizType;

    /**
     * 被评论内容的名称，用于提示
     */
    public String getName() {
        switch (type) {
            case 7:
            case 8:
            case 20:
                return showStyle == 1 ? "瞬间" : "文章";
            case 13:
            case 15:
                return "故事";
            case 14:
            case 16:
                return "微课";
            default:
                return "内容";
        }
    }
}
