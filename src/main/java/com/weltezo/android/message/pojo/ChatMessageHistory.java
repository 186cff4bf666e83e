/*
 * One page of server history; hasMore tells whether older pages remain.
 */
package com.weltezo.android.message.pojo;

import com.weltezo.android.message.db.entity.ChatMessage;

import java.util.List;

/**
 * 服务端的会话历史消息，一页
 */
public class ChatMessageHistory {
    public List<ChatMessage> msgList;
    public boolean hasMore;
}
