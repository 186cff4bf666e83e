package com.weltezo.android.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.draratro.android.article.pojo.EditDraft;

/**
 * Room access to the edit_text_draft table: one text draft per name, draft id and user.
 */
@Dao
public interface EditTextDraftDao {

    /**
     * The newest draft text, or null when there is none.
     */
    @Query("SELECT draft FROM edit_text_draft WHERE draftName = :draftName AND draftId = :draftId"
            + " AND userId = :userId ORDER BY id DESC LIMIT 1")
    String queryDraft(String draftName, long draftId, long userId);

    @Query("DELETE FROM edit_text_draft WHERE draftName = :draftName AND draftId = :draftId"
            + " AND userId = :userId")
    int deleteDraft(String draftName, long draftId, long userId);

    /**
     * Returns the row id of the saved draft.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long saveDraft(EditDraft draft);
}
