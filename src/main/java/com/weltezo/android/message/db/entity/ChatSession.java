/*
 * Room row for one conversation, keyed by chatType plus receiver, holding the display name, avatar
 * and the summary and time of its last message.
 */
package com.weltezo.android.message.db.entity;

import androidx.room.Entity;
import androidx.room.Ignore;

/**
 * IM会话数据库实体对象，会话详情来自 querySession 响应
 */
@Entity(tableName = "chat_session", primaryKeys = {"chatType", "receiver"})
public class ChatSession {
    public int chatType;
    public long receiver;
    /** 会话名称（对方昵称或群名） */
    public String name;
    public String avatarUrl;
    /** 最后一条消息的摘要 */
    public String lastMessage;
    public long lastMsgTime;

    public ChatSession() {
    }

    // Room ignores this constructor and uses the empty one; it builds a row with only the key set,
    // leaving the text fields null and lastMsgTime 0.
    @Ignore
    public ChatSession(ChatSessionMinimal session) {
        this.chatType = session.chatType;
        this.receiver = session.receiver;
    }

    @Override
    public String toString() {
        return "ChatSession{chatType=" + chatType + ", receiver=" + receiver + ", name='" + name + "', lastMessage='"
                + lastMessage + "', lastMsgTime=" + lastMsgTime + '}';
    }
}
