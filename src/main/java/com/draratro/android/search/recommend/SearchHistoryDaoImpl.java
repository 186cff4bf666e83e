/*
 * Implements SearchHistoryDao over a RoomDatabase. The constructor builds one insertion adapter,
 * one deletion adapter and two reusable shared statements, and each method runs its SQL through
 * them. Writes run inside a transaction that is marked successful only after the statement
 * returns, so an exception ends it without a commit. Reads build SearchHistory objects column by
 * column from a cursor that is closed in finally.
 */
package com.draratro.android.search.recommend;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SearchHistoryDaoImpl implements SearchHistoryDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfSearchHistory;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSearchHistory;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfLimitRecordCount;

    public SearchHistoryDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Columns are bound by position in the order id, title, time of the INSERT OR REPLACE
        // text, so a row whose key already exists is replaced rather than rejected.
        this.__insertionAdapterOfSearchHistory = new EntityInsertionAdapter<SearchHistory>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `search_history`(`id`,`title`,`time`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SearchHistory value) {
                // A null recordId is bound as SQL NULL rather than as a number.
                if (value.recordId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.recordId);
                }
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                stmt.bindLong(3, value.time);
            }
        };
        this.__deletionAdapterOfSearchHistory = new EntityDeletionOrUpdateAdapter<SearchHistory>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched by id only, so the other fields of the passed object do not
                // matter; a null recordId binds NULL, and id = NULL matches no row.
                return "DELETE FROM `search_history` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SearchHistory value) {
                if (value.recordId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.recordId);
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM search_history";
                return _query;
            }
        };
        this.__preparedStmtOfLimitRecordCount = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM search_history WHERE id IN (SELECT id FROM search_history ORDER BY time DESC LIMIT -1 OFFSET ?)";
                return _query;
            }
        };
    }

    @Override
    public long updateHistory(SearchHistory history) {
        // Returns the row id of the inserted or replacing row; setTransactionSuccessful is reached
        // only when the insert does not throw.
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfSearchHistory.insertAndReturnId(history);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(SearchHistory history) {
        __db.beginTransaction();
        try {
            int _total = 0;
            // handle returns how many rows the delete touched, which is 0 when no row has that id.
            _total +=__deletionAdapterOfSearchHistory.handle(history);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteAll() {
        // The shared statement is acquired before the transaction and released in finally after it
        // ends, so it is handed back for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            // Returns the number of deleted rows, 0 for an empty table.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public int limitRecordCount(int count) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfLimitRecordCount.acquire();
        int _argIndex = 1;
        // count fills the OFFSET slot: the newest count rows by time survive and every older row
        // is deleted, so count 5 with 7 rows deletes 2 and returns 2.
        _stmt.bindLong(_argIndex, count);
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfLimitRecordCount.release(_stmt);
        }
    }

    @Override
    public List<SearchHistory> loadHistories() {
        final String _sql = "SELECT * FROM search_history ORDER BY time DESC";
        // The query has no bound arguments, hence 0; the cursor and statement are released in
        // finally even if reading a column throws.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column positions are resolved once before the loop, and a missing column throws
            // instead of reading a wrong index.
            final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            // The list is presized to the cursor's row count and filled in cursor order, newest
            // time first; an empty table yields an empty list, not null.
            final List<SearchHistory> _result = new ArrayList<SearchHistory>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final SearchHistory _item;
                _item = new SearchHistory();
                // The id column is checked with isNull so that NULL maps to a null recordId
                // instead of the 0 that getLong would give.
                if (_cursor.isNull(_cursorIndexOfRecordId)) {
                    _item.recordId = null;
                } else {
                    _item.recordId = _cursor.getLong(_cursorIndexOfRecordId);
                }
                _item.title = _cursor.getString(_cursorIndexOfTitle);
                _item.time = _cursor.getLong(_cursorIndexOfTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public SearchHistory queryHistoryByContent(String content) {
        final String _sql = "SELECT * FROM search_history WHERE title=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null content binds NULL, and title = NULL matches no row in SQL, so the method then
        // returns null.
        if (content == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, content);
        }
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final SearchHistory _result;
            // Only the first matching row is read; further rows with the same title are ignored,
            // and no match returns null.
            if(_cursor.moveToFirst()) {
                _result = new SearchHistory();
                if (_cursor.isNull(_cursorIndexOfRecordId)) {
                    _result.recordId = null;
                } else {
                    _result.recordId = _cursor.getLong(_cursorIndexOfRecordId);
                }
                _result.title = _cursor.getString(_cursorIndexOfTitle);
                _result.time = _cursor.getLong(_cursorIndexOfTime);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
