/*
 * Room DAO for the search_history table: inserts replace a row with a conflicting key, the full
 * list comes back newest first by time, and limitRecordCount trims older rows.
 */
package com.draratro.android.search.recommend;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SearchHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long updateHistory(SearchHistory history);

    @Delete
    int delete(SearchHistory history);

    @Query("DELETE FROM search_history")
    int deleteAll();

    /**
     * In SQLite LIMIT -1 means no upper bound, so every row after the newest count rows is
     * deleted; with 8 rows and count 5, the 3 oldest go.
     */
    @Query("DELETE FROM search_history WHERE id " +
            "IN (SELECT id FROM search_history ORDER BY time DESC LIMIT -1 OFFSET :count)")
    int limitRecordCount(int count);

    @Query("SELECT * FROM search_history ORDER BY time DESC")
    List<SearchHistory> loadHistories();

    @Query("SELECT * FROM search_history WHERE title=:content")
    SearchHistory queryHistoryByContent(String content);

}
