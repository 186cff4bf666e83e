package com.weltezo.android.db;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.draratro.android.app.AppContext;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.search.recommend.SearchHistory;
import com.draratro.android.search.recommend.SearchHistoryDao;

/**
 * The app's local database (qr_database.db): search history and text drafts. Queries run on the
 * caller's thread, so callers keep them off the main thread.
 */
@Database(entities = {SearchHistory.class, EditDraft.class}, version = 1, exportSchema = false)
public abstract class QrDatabase extends RoomDatabase {

    private static final String DB_NAME = "qr_database.db";

    private static volatile QrDatabase sInstance;

    public static QrDatabase instance() {
        if (sInstance == null) {
            synchronized (QrDatabase.class) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(AppContext.getContext(), QrDatabase.class, DB_NAME)
                            .build();
                }
            }
        }
        return sInstance;
    }

    public abstract SearchHistoryDao searchHistoryDao();

    public abstract EditTextDraftDao editTextDraftDao();
}
