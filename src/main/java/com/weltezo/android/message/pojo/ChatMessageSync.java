/*
 * Server reply to a syncMsg request; when hasMore is set the handler asks the main process to sync
 * again from seqId.
 */
package com.weltezo.android.message.pojo;

import com.weltezo.android.message.db.entity.ChatMessage;

import java.util.List;

/**
 * 消息同步响应：全量或从 seqId 起的增量消息
 */
public class ChatMessageSync {
    /** MessageConstant.SyncType */
    public int syncType;
    public List<ChatMessage> msgList;
    /** 本次同步到的位置，下次增量同步从这里开始 */
    public long seqId;
    public boolean hasMore;
}
