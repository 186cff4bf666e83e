/*
 * Keeps paging state for a list request: the next page to ask for, the page size, whether more
 * pages exist, the total and whether a request is pending. refresh resets to startPage and
 * loadMore reuses currentPage, and both build through requestPage an Observable over the
 * subclass's fetchPage. For each page emitted on the main thread, applyPage advances currentPage
 * and reads hasMore and total from the header. The stored request is cleared on success or error,
 * so isRequesting reports a call in flight. Items can go into an optional ObservableList, which
 * the item helpers check for null.
 */
package com.gallavik.pin.lib.base;

import android.annotation.SuppressLint;

import com.au.pattern.collection.ObservableList;
import com.draratro.android.http.ListData;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * 带分页的请求模块
 */
public abstract class ListPageModel<T> {
    private ObservableList<T> list;
    protected int startPage = 1;

    /**
     * The page the next request will ask for, not the last one loaded; applyPage increments it
     * after each page.
     */
    protected int currentPage = startPage;
    protected int pageSize = 10;
    protected boolean hasMore = true;
    private boolean firstLoad = true;
    private int total;

    public ListPageModel(ObservableList<T> list) {
        this.list = list;
    }

    public ListPageModel() {
    }

    /**
     * Both add methods do nothing when the model was built with the no-argument constructor.
     */
    public void insertItems(int index, List<T> items) {
        if (list != null) {
            list.addAll(index, items);
        }
    }

    public void addItems(List<T> items) {
        if (list != null) {
            list.addAll(items);
        }
    }

    public ObservableList<T> getList() {
        return list;
    }

    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    public T getItem(int pos) {
        // A negative or out-of-range position returns null instead of throwing.
        return list != null && pos >= 0 && pos < list.size() ? list.get(pos) : null;
    }

    protected abstract Observable<ListData<T>> fetchPage(int page, int pageSize);

    protected int getStartPage() {
        return startPage;
    }

    public boolean isFirstPage() {
        // currentPage has already moved past the page just applied, so the first page was loaded
        // when currentPage - 1 equals startPage; for example, startPage 1 and currentPage 2 after
        // a refresh.
        return currentPage - 1 == startPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private boolean checkHasMore(ListData<T> data) {
        // A missing header means no more pages.
        return data.header == null ? false : data.header.hasMore;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public int getTotal() {
        return total;
    }


    public Observable<ListData<T>> refresh() {//刷新，重置到第一页
        currentPage = startPage;
        return requestPage(currentPage);
    }

    public Observable<ListData<T>> loadMore() {
        // No check here for a pending request or for hasMore; ListPageViewModel.loadMore checks
        // hasMore first.
        return requestPage(currentPage);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
    }

    private Observable<ListData<T>> request;

    public boolean isRequesting() {
        return request != null;
    }

    public Observable<ListData<T>> getRequest() {
        return request;
    }

    @SuppressLint("CheckResult")
    protected Observable<ListData<T>> requestPage(int page) {
        // The chain does nothing until it is subscribed; it is stored so a caller can subscribe to
        // it again while isRequesting is true.
        request = fetchPage(page, pageSize)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::handleData)
                .doOnError(this::handleError)
                .doAfterNext((Consumer<ListData<T>>) data -> {
                });
        return request;
    }

    private void handleData(ListData<T> data) throws Exception {
        applyPage(data);
    }

    private void handleError(Throwable throwable) throws Exception {
        request = null;
        throwable.printStackTrace();
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    protected void resetFirstLoad() {
        firstLoad = true;
    }

    protected void applyPage(ListData<T> data) {
        firstLoad = false;
        onDataLoaded(data);
        currentPage++;
        // Keeps the previous total when the page has no header.
        total = data.header == null ? total : data.header.total;
        hasMore = checkHasMore(data);
        // Cleared last, so isRequesting stays true while onDataLoaded runs.
        request = null;
    }

    protected void onDataLoaded(ListData<T> data) {
    }

}
