package com.draratro.android.notification.pojo;

import com.gallavik.pin.module.user.userinfo.User;

/**
 * 一条通知：谁（userInfo）对我的哪条内容（entityId，引用内容 refContent）做了什么（content）
 */
public class CommonNotification {
    /**
     * 通知类型：7 瞬间/文章，8 评论，13 故事，14 微课，15/16 故事/微课下的评论，20 故事金句
     */
    public int type;
    /** 被通知的内容 id */
    public long entityId;
    /** 引用的业务 id（如被回复的评论） */
    public long refBizId;
    public String refContent;
    public String content;
    public User userInfo;
    public long createTime;
    /** 1 已读 */
    public int isRead;
    /** 内容的展示样式，1 为瞬间 */
    public int showStyle;
    /** 内容状态，1 为已删除 */
    public int entityStatus;

    public boolean isEntityDeleted() {
        return entityStatus == 1;
    }
}
