/*
 * Drives a paged list screen by publishing the list and a loading State as binding values. refresh
 * and loadMore refuse to start while a load is in progress, set a refreshing or loading state, and
 * subscribe to the model's Observable with consumers made here, bound until destroy. On data, the
 * first page replaces DATA_LIST and later non-empty pages are appended as a ListUpdate; the state
 * then becomes no data, success or no more data. On error, the state depends on whether the first
 * page failed and whether the list is empty.
 */
package com.gallavik.pin.lib.base;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.manager.CrashReporter;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.ListData;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public abstract class ListPageViewModel<T> extends BaseViewModel {

    /**
     * DATA_LIST gets the full list for a first page and a ListUpdate of appended items for later
     * pages; LOADING_STATE gets a State; LOADING_ERROR_REASON gets an ErrorType.
     */
    public static final String DATA_LIST = "dataList";
    public static final String LOADING_STATE = "dataLoadingState";
    public static final String LOADING_ERROR_REASON = "dataLoadingError";
    @IntDef({ERROR_NETWORK, ERROR_SERVER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {

    }
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_SERVER = 2;

    //支持的加载状态
    public enum State {
        STATE_INIT_REFRESHING,// 初始化时刷新
        STATE_DOWN_REFRESHING,// 下拉刷新
        STATE_LOADING_MORE,// 加载更多
        STATE_SUCCESS,// 加载成功
        STATE_ERROR,// 首次加载异常
        STATE_NO_MORE_DATA,// 没有更多
        STATE_NO_DATA,// 没有数据
        STATE_REFRESH_ERROR,// 刷新失败
        STATE_LOAD_MORE_ERROR// 加载更多失败
    }

    protected Disposable mCurrentDisposable;

    /**
     * Starts as STATE_NO_DATA, which isLoading treats as idle, so the first refresh can start.
     */
    private State mLoadingState = State.STATE_NO_DATA;


    protected int mTotalCount;

    public ListPageViewModel(Application application) {
        super(application);
    }

    protected abstract ListPageModel<T> model();

    protected Consumer<ListData<T>> createDataConsumer() {
        return new Consumer<ListData<T>>() {
            @Override
            public void accept(ListData<T> pageData) throws Exception {
                // Cleared first so that disposeCurrentLoading leaves a finished subscription
                // alone.
                mCurrentDisposable = null;
                if (pageData.header != null) {
                    mTotalCount = pageData.header.total;
                }
                onDataListLoaded(pageData.list);
                // The model's doOnNext has already run applyPage and advanced currentPage by the
                // time this consumer runs, which is what isFirstPage expects.
                if (model().isFirstPage()) {
                    onRefreshList(pageData.list);
                } else if (pageData.list != null && !pageData.list.isEmpty()) {
                    onLoadMoreList(pageData.list);
                }
                // For example, an empty first page gives STATE_NO_DATA even when the header says
                // there are more pages; otherwise hasMore chooses between SUCCESS and
                // NO_MORE_DATA.
                if ((model().isFirstPage() && isListEmpty())) {
                    setLoadingState(State.STATE_NO_DATA);
                } else if (model().isHasMore()) {
                    setLoadingState(State.STATE_SUCCESS);
                } else {
                    setLoadingState(State.STATE_NO_MORE_DATA);
                }
            }
        };
    }

    protected Consumer<Throwable> createThrowableConsumer() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // An exception thrown during error handling is reported to CrashReporter instead
                // of leaving the subscriber.
                try {
                    mCurrentDisposable = null;
                    if (throwable instanceof HttpException) {
                        // Only an HttpException updates mErrMsg; other errors keep the previous
                        // message.
                        mErrMsg = ((HttpException) throwable).errorMsg;
                    }
                    onThrowableOccur(throwable);

                    setBindingValue(LOADING_ERROR_REASON, getErrorType(throwable));

                    // On error currentPage has not advanced, so equality with startPage means the
                    // first page failed. An empty list then gives STATE_ERROR and a filled list
                    // STATE_REFRESH_ERROR; a failure on any later page gives
                    // STATE_LOAD_MORE_ERROR.
                    final boolean isRedShowListEmpty = model().getCurrentPage() == model().getStartPage()
                            && isListEmpty();
                    final boolean isRefresh = model().getCurrentPage() == model().getStartPage();
                    if (isRedShowListEmpty) {
                        setLoadingState(State.STATE_ERROR);
                    } else if (isRefresh) {
                        setLoadingState(State.STATE_REFRESH_ERROR);
                    } else {
                        setLoadingState(State.STATE_LOAD_MORE_ERROR);
                    }
                    AppLogger.error(Log.getStackTraceString(throwable));
                } catch (Throwable e) {
                    CrashReporter.getInstance().reportNormalException(e);
                }
            }
        };
    }

    protected void onThrowableOccur(Throwable throwable) {
    }

    protected void setLoadingState(State state) {
        mLoadingState = state;
        setBindingValue(LOADING_STATE, mLoadingState);
    }

    public State getLoadingState() {
        return mLoadingState;
    }

    protected @ErrorType
    int getErrorType(Throwable throwable) {
        // By default every failure is reported as ERROR_NETWORK; subclasses can override this to
        // return ERROR_SERVER.
        return ERROR_NETWORK;
    }

    private String mErrMsg;

    public String getErrorMsg() {
        return mErrMsg;
    }

    protected boolean isLoading() {
        // Only the three in-progress states block refresh and loadMore; any success or error state
        // lets a new load start.
        switch (mLoadingState) {
            case STATE_INIT_REFRESHING:
            case STATE_DOWN_REFRESHING:
            case STATE_LOADING_MORE:
                return true;
            default:
                return false;
        }
    }

    protected boolean isFirstTimeToRefresh() {
        return model().isFirstLoad();
    }

    @SuppressLint("CheckResult")
    public void refresh() {
        if (isLoading()) {
            return;
        }
        // Reset before the request; the data consumer sets it again from the page header.
        mTotalCount = 0;
        if (isFirstTimeToRefresh()) {
            setLoadingState(State.STATE_INIT_REFRESHING);
        } else {
            setLoadingState(State.STATE_DOWN_REFRESHING);
        }
        // If the model already holds a pending Observable, that one is subscribed instead of
        // building a new request.
        mCurrentDisposable = (model().isRequesting()
                ? model().getRequest()
                : createRefreshObservable())
                .as(bindUntilDestroy())
                .subscribe(createDataConsumer(), createThrowableConsumer());
    }

    @SuppressLint("CheckResult")
    public void loadMore() {
        // Also stops once the model reports that no further pages exist.
        if (isLoading() || !model().isHasMore()) {
            return;
        }
        setLoadingState(State.STATE_LOADING_MORE);
        // Unlike refresh, this does not reuse a request the model already has pending.
        mCurrentDisposable = createLoadMoreObservable()
                .as(bindUntilDestroy())
                .subscribe(createDataConsumer(), createThrowableConsumer());
    }

    // 重新刷新
    protected Observable<ListData<T>> createRefreshObservable() {
        return model().refresh();
    }

    // 重新loadmore
    protected Observable<ListData<T>> createLoadMoreObservable() {
        return model().loadMore();
    }

    /**
     * Disposing stops delivery to both consumers; the field is then cleared.
     */
    protected void disposeCurrentLoading() {
        if (mCurrentDisposable != null) {
            mCurrentDisposable.dispose();
            mCurrentDisposable = null;
        }
    }

    protected void onDataListLoaded(List<T> dataList) {

    }

    protected void onRefreshList(List<T> dataList) {
        setBindingValue(DATA_LIST, dataList);
    }

    protected void onLoadMoreList(List<T> appendDataList) {
        setBindingValue(DATA_LIST, ListUpdate.of(appendDataList));
    }

    protected boolean isListEmpty() {
        // Reads the bound DATA_LIST as a List; null or empty both count as empty.
        return CollectionUtil.isEmpty((List<?>) getBindingValue(DATA_LIST));
    }

    @Nullable
    protected List<T> getDataList() {
        return (List<T>) getBindingValue(DATA_LIST);
    }

    @Nullable
    protected T getData(int idx) {
        List<T> dataList = getDataList();
        if (CollectionUtil.isEmpty(dataList)) {
            return null;
        }
        // Equal to idx < size; an out-of-range index returns null.
        if (idx >= 0 && idx <= (dataList.size() - 1)) {
            return dataList.get(idx);
        }
        return null;
    }

    /**
     * Counts the items in the bound list, unlike getTotal, which returns the total taken from page
     * headers.
     */
    protected int getCurrentTotal() {
        List<T> dataList = getDataList();
        if (CollectionUtil.isEmpty(dataList)) {
            return 0;
        }
        return dataList.size();
    }

    public int getTotal() {
        return mTotalCount;
    }

    public int indexOf(T item) {
        List<T> dataList = getDataList();
        if (CollectionUtil.isEmpty(dataList)) {
            return -1;
        }
        return dataList.indexOf(item);
    }

    public boolean hasMore() {
        // A null model counts as having more pages.
        return model() == null
                || model().isHasMore();
    }


}
