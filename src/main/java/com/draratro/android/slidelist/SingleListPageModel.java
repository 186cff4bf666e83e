package com.draratro.android.slidelist;

import com.au.pattern.collection.ObservableList;
import com.draratro.android.http.ListData;
import com.gallavik.pin.lib.base.ListPageModel;

import java.util.ArrayList;
import java.util.Collections;

import io.reactivex.Observable;

/**
 * A list of exactly one item, for a detail pager opened on a single content: nothing more to load.
 */
public class SingleListPageModel<T> extends ListPageModel<T> {

    public SingleListPageModel(T item) {
        super(new ObservableList<>(new ArrayList<>(Collections.singletonList(item))));
        hasMore = false;
    }

    @Override
    protected Observable<ListData<T>> fetchPage(int page, int pageSize) {
        ListData<T> data = new ListData<>();
        data.list = new ArrayList<>();
        data.header = new ListData.Header();
        data.header.hasMore = false;
        data.header.total = getItemCount();
        return Observable.just(data);
    }
}
