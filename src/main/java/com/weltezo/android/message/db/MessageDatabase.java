/*
 * Creates the per-user Room database that holds chat messages, chat sessions and sync sequence
 * ids. When AppContext.isRelease() is true, newInstance names the file from a hash of the user id
 * and opens it through an encrypted SafeRoom helper. Otherwise it uses a plain per-user name with
 * TRUNCATE journaling. Each call builds a new instance, and callers reach the tables through
 * imDao.
 */
package com.weltezo.android.message.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.commonsware.cwac.saferoom.SafeHelperFactory;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.SyncSeqId;
import com.weltezo.android.util.HashUtil;
import com.draratro.android.app.AppContext;

@Database(entities = {ChatMessage.class, ChatSession.class, SyncSeqId.class}, version = 1, exportSchema = false)
@TypeConverters(JsonTypeConverters.class)
public abstract class MessageDatabase extends RoomDatabase
{
    private static final int MAGIC_KEY = 0xF088AA8F;

    public static MessageDatabase newInstance(Context context, long userId)
    {
        final boolean encrypted = AppContext.isRelease();
        //加密时数据库文件名使用userId的哈希值
        String dbName = encrypted ? "qx_message_" + HashUtil.hash(String.valueOf(userId)) : "draratro_message_" + userId;
        dbName += ".db";
        RoomDatabase.Builder<MessageDatabase> builder = Room.databaseBuilder(context, MessageDatabase.class, dbName);

        if (encrypted)
        {
            // The int constant is sign-extended to long before the XOR, and the result is hashed
            // into the passphrase. Changing MAGIC_KEY or the HashUtil output would leave existing
            // encrypted files unopenable.
            final char[] passphrase = HashUtil.hash(String.valueOf(userId ^ MAGIC_KEY)).toCharArray();
            final SafeHelperFactory helperFactory = new SafeHelperFactory(passphrase);
            builder.openHelperFactory(helperFactory);
        }
        else
        {
            builder.setJournalMode(RoomDatabase.JournalMode.TRUNCATE);
        }

        return builder.build();
    }

    public abstract IMDao imDao();
}
