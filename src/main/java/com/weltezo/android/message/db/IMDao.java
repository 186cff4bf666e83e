/*
 * Room queries for the per-user message database: messages whose clientMsgId, or serverMsgId
 * within a session, may not repeat; sessions keyed by chatType and receiver; and one sync position
 * per user.
 */
package com.weltezo.android.message.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.SyncSeqId;

import java.util.List;

/**
 * IM数据库操作，只在 IM 服务的数据库线程上调用
 */
@Dao
public interface IMDao {

    /**
     * 已有的消息（clientMsgId 或会话内 serverMsgId 相同）不会被覆盖，对应位置返回 -1
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long[] insertMessages(List<ChatMessage> messages);

    /**
     * Returns the new row id, or -1 when the row conflicts and is skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertMessage(ChatMessage message);

    /**
     * Matches the row by its primary key and returns the number of rows changed.
     */
    @Update
    int updateMessage(ChatMessage message);

    @Query("SELECT * FROM chat_message WHERE clientMsgId = :clientMsgId LIMIT 1")
    ChatMessage getMessageByClientId(String clientMsgId);

    /**
     * 会话中 beforeTime 之前（为 0 时从最新开始）的 limit 条消息，新的在前
     */
    @Query("SELECT * FROM chat_message WHERE chatType = :chatType AND receiver = :receiver"
            + " AND (:beforeTime = 0 OR timestamp < :beforeTime) ORDER BY timestamp DESC, id DESC LIMIT :limit")
    List<ChatMessage> getMessages(int chatType, long receiver, long beforeTime, int limit);

    /**
     * 会话中最小的 serverMsgId，没有消息时为 0
     */
    @Query("SELECT IFNULL(MIN(serverMsgId), 0) FROM chat_message WHERE chatType = :chatType AND receiver = :receiver")
    long getMinServerMsgId(int chatType, long receiver);

    /**
     * IpcMessageHandler passes SYNCHRONIZED before a full sync, so only server-backed rows are
     * dropped while messages in other states stay.
     */
    @Query("DELETE FROM chat_message WHERE state = :state")
    int deleteMessagesByState(int state);

    /**
     * IGNORE leaves an existing session row untouched, so its name and summary survive.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertSession(ChatSession session);

    /**
     * REPLACE writes every column, so fields left null on the passed object overwrite what was
     * stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveSession(ChatSession session);

    @Query("SELECT * FROM chat_session WHERE chatType = :chatType AND receiver = :receiver LIMIT 1")
    ChatSession getSession(int chatType, long receiver);

    /**
     * Boxed so a user with no saved position yields null rather than 0.
     */
    @Query("SELECT seqId FROM sync_seq_id WHERE userId = :userId")
    Long getSyncSeqId(long userId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveSyncSeqId(SyncSeqId seqId);
}
