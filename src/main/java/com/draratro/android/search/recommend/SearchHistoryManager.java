/*
 * Keeps the search history in the local database and runs every database call on the io scheduler
 * through RxJava. refresh is cold: nothing loads until it is subscribed, after which the loading
 * flag and the cached list are updated on the main thread. saveHistory adds or updates a keyword
 * and trims the table to five rows, while deleteHistory and clearHistory start their work
 * immediately and ignore the result. Database failures in save, delete and clear are caught and
 * turned into a fallback value instead of an error.
 */
package com.draratro.android.search.recommend;

import android.annotation.SuppressLint;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.db.QrDatabase;
import com.draratro.android.log.AppLogger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 管理搜索历史记录
 */
public class SearchHistoryManager {

    /**
     * True from subscription until refresh completes, fails or is disposed.
     */
    private boolean loading;
    /**
     * Stays null until a refresh emits, then holds the list from the latest load.
     */
    private List<SearchHistory> histories;

    public boolean isLoading() {
        return loading;
    }

    public List<SearchHistory> getHistories() {
        return histories;
    }

    protected Observable<List<SearchHistory>> refresh(){
        // observeOn comes before the doOn hooks, so setHistories and the flag resets run on the
        // main thread. doOnSubscribe runs on the subscribing thread. doFinally also clears the
        // flag on error or disposal, cases where doOnComplete never runs.
        return Observable.fromCallable((Callable<List<SearchHistory>>) SearchHistoryManager::loadHistories)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> this.loading = true)
                .doOnNext(this::setHistories)
                .doOnComplete(this::onLoadComplete)
                .doFinally(this::onLoadFinally);
    }

    private static List<SearchHistory> loadHistories()throws Exception {
        List<SearchHistory> list = QrDatabase.instance().searchHistoryDao().loadHistories();
        // An empty DAO result is replaced with a new ArrayList.
        if (CollectionUtil.isEmpty(list)) {
            return new ArrayList<>();
        }
        return list;
    }
    private void setHistories(List histories) throws Exception {
        this.histories = histories;
    }

    private void onLoadComplete() throws Exception {
        this.loading = false;
    }

    private void onLoadFinally() throws Exception {
        this.loading = false;
    }

    Observable<SearchHistory> saveHistory(String keyword){
        // Emits on the main thread either the stored record or SearchHistory.EMPTY if any database
        // step threw.
        return Observable.fromCallable((Callable<SearchHistory>) () -> upsertHistory(keyword))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }

    private static SearchHistory upsertHistory(String input) throws Exception  {
        try {
            SearchHistory existing = QrDatabase.instance().searchHistoryDao().queryHistoryByContent(input);
            SearchHistory history;
            // A keyword that is already stored gets its time refreshed instead of being added as a
            // second row.
            if (existing != null) {
                existing.time = System.currentTimeMillis();
                history = existing;
            } else {
                history = new SearchHistory(input);
            }
            // The value returned by updateHistory becomes the recordId of the record that is
            // emitted.
            history.recordId = QrDatabase.instance().searchHistoryDao().updateHistory(history);

            // 只保留5条搜索历史记录
            AppLogger.debug("delete count:%d", QrDatabase.instance().searchHistoryDao().limitRecordCount(5));
            return history;
        } catch (Throwable e) {
            return SearchHistory.EMPTY;
        }
    }


    @SuppressLint("CheckResult")
    void deleteHistory(SearchHistory history) {
        // Runs on io with no observeOn; failures inside doDeleteHistory arrive as false rather
        // than through onDeleteError.
        Observable.fromCallable((Callable<Boolean>) () -> doDeleteHistory(history))
                .subscribeOn(Schedulers.io())
                .subscribe((Consumer<Boolean>) SearchHistoryManager::onDeleteSuccess, SearchHistoryManager::onDeleteError);
    }

    private static Boolean doDeleteHistory(SearchHistory history)throws Exception {
        try {
            QrDatabase.instance().searchHistoryDao().delete(history);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static void onDeleteSuccess(Boolean success) throws Exception {

    }

    private static void onDeleteError(Throwable error) throws Exception {

    }

    @SuppressLint("CheckResult")
    void clearHistory() {
        // Same pattern as deleteHistory, but removes every stored row.
        Observable.fromCallable((Callable<Boolean>) () -> doClearAllHistory())
                .subscribeOn(Schedulers.io())
                .subscribe((Consumer<Boolean>) SearchHistoryManager::onClearSuccess, SearchHistoryManager::onClearError);
    }

    private static Boolean doClearAllHistory()throws Exception {
        try {
            QrDatabase.instance().searchHistoryDao().deleteAll();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
    private static void onClearSuccess(Boolean success) throws Exception {}

    private static void onClearError(Throwable error) throws Exception {}

}
