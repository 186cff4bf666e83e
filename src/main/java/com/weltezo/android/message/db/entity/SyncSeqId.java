/*
 * Room row holding one sync position per user; saving again for the same userId replaces the row
 * because the DAO uses REPLACE on this key.
 */
package com.weltezo.android.message.db.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * 用户消息同步到的位置，下次增量同步从这里开始
 */
@Entity(tableName = "sync_seq_id")
public class SyncSeqId {
    @PrimaryKey
    public long userId;
    public long seqId;

    public SyncSeqId() {
    }

    @Ignore
    public SyncSeqId(long userId, long seqId) {
        this.userId = userId;
        this.seqId = seqId;
    }
}
