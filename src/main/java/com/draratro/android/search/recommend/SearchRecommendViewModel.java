/*
 * Supplies the search-recommend page. Hot words come through the ListPageViewModel base from
 * SearchHotWordPageModel, hot topics are read from that same model after each list refresh, and
 * recent searches come from SearchHistoryManager. State is published under the string keys below,
 * which the fragment binds, and history changes mutate the list stored under LATEST_LIST in place.
 * RxJava subscriptions made in refresh and addSearchHistory are kept in mDisposableList and
 * disposed in onClearBindings.
 */
package com.draratro.android.search.recommend;

import android.annotation.SuppressLint;
import android.app.Application;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.pojo.SearchHotWord;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class SearchRecommendViewModel extends ListPageViewModel<SearchHotWord> {

    public SearchRecommendViewModel(Application application) {
        super(application);

        // Field initializers run before this constructor body, so mHistoryModel is already set
        // when these handlers are registered and later run.
        bindListItemViewEventHandler(LATEST_ITEM_DELETE_CLICK,
                (ListItemViewEventHandler<SearchHistory>) (view, type, data, itemPosition, itemData)
                -> {
                    // The handler removes the item from the bound list in place and then from
                    // storage; with a null or empty list it does neither.
                    List<SearchHistory> list = (List<SearchHistory>) getValue(LATEST_LIST);
                    if (!CollectionUtil.isEmpty(list)) {
                        list.remove(data);
                        mHistoryModel.deleteHistory(data);
                    }
                });

        bindListItemViewEventHandler(HOT_WORD_ITEM_CLICK,
                (ListItemViewEventHandler<SearchHotWord>) (view, type, data, itemPosition, itemData)
                -> {
                    fireEvent(VME_ITEM_SELECTED, data.name);
        });

    }

    private SearchHistoryManager mHistoryModel = new SearchHistoryManager();

    private SearchHotWordPageModel mRecommendModel = new SearchHotWordPageModel();

    @Override
    protected ListPageModel<SearchHotWord> model() {
        return mRecommendModel;
    }

    private final List<Disposable> mDisposableList = new ArrayList<>();

    static final String HOT_WORD_VISIBLE = "hot_word_visible";
    static final String LATEST_VISIBLE = "latest_visible";


    static final String HOT_WORD_ITEM_CLICK = "hot_word_item_click";
    static final String LATEST_LIST = "latest_list";
    static final String LATEST_ITEM_DELETE_CLICK = "latest_item_delete_click";


    static final String VME_ITEM_SELECTED = "vme_item_select";
    static final String VME_SCROLL_TO = "vme_scroll_to";


    static final String HOT_TOPIC_VISIBLE = "hot_topic_visible";
    static final String HOT_TOPIC_LIST = "hot_topic_list";


    @Override
    @SuppressLint({"CheckResult", "AutoDispose"})
    public void refresh() {
        // History is loaded only once: the load is skipped when histories already exist or while a
        // load is running, so repeated refreshes do not start parallel queries.
        if (mHistoryModel.getHistories() == null && !mHistoryModel.isLoading()) {
            mDisposableList.add(mHistoryModel.refresh()
                    .subscribe((Consumer<List<SearchHistory>>) histories -> {
                                setValue(LATEST_VISIBLE, !CollectionUtil.isEmpty(histories));
                                setValue(LATEST_LIST, histories);
                            },
                            Throwable::printStackTrace));
        }

        super.refresh();
        // Passing null sets HOT_WORD_VISIBLE to false and re-reads the hot tags from
        // mRecommendModel.
        onRefreshList(null);
    }

    @Override
    protected void onRefreshList(List<SearchHotWord> list) {
        super.onRefreshList(list);
        setValue(HOT_WORD_VISIBLE, !CollectionUtil.isEmpty(list));
        List<HashTagInfo> hotTags = mRecommendModel.getHotTags();
        // With no hot tags only the visibility is turned off, and a HOT_TOPIC_LIST set earlier
        // stays bound but hidden.
        if (CollectionUtil.isEmpty(hotTags)) {
            setValue(HOT_TOPIC_VISIBLE, false);
        } else {
            setValue(HOT_TOPIC_VISIBLE, true);
            setValue(HOT_TOPIC_LIST, hotTags);
        }
    }

    @SuppressLint({"CheckResult", "AutoDispose"})
    void addSearchHistory(String mKeyword) {
        mDisposableList.add(mHistoryModel.saveHistory(mKeyword)
                .subscribe((Consumer<SearchHistory>) history -> {
                    if (history == null || !history.isValid())
                        return;
                    List<SearchHistory> searchHistories = (List<SearchHistory>) getValue(LATEST_LIST);
                    // When no list has been published yet, an empty one is stored and then read
                    // back, so the changes below go to the stored instance.
                    if (searchHistories == null) {
                        setValue(LATEST_LIST, new ArrayList<SearchHistory>());
                        searchHistories = (List<SearchHistory>) getValue(LATEST_LIST);
                    }
                    // A case-insensitive title match is removed first, so searching "Cats" after
                    // "cats" moves the entry to the front instead of adding a duplicate.
                    SearchHistory listHistory = CollectionUtil.find(searchHistories,
                            item -> item.title.equalsIgnoreCase(history.title));
                    if (listHistory != null) {
                        searchHistories.remove(listHistory);
                    }
                    // keep at most five recent searches
                    if (searchHistories.size() >= 5) {
                        // The list is newest first, so index 4 holds the oldest of five; each save
                        // removes at most one entry, so a list of 5 is still 5 after the insert.
                        searchHistories.remove(4);
                    }
                    searchHistories.add(0, history);
                    setValue(LATEST_VISIBLE, true);
                    // The scroll event asks the fragment to bring index 0 into view, where the new
                    // entry was inserted.
                    fireEvent(VME_SCROLL_TO, 0);
                }, throwable -> {
                    // failures to save a history entry are ignored
                }));
    }

    void clearHistories() {
        // A fresh empty list replaces the old one so the view updates at once, before the stored
        // history is cleared.
        setValue(LATEST_LIST, new ArrayList<SearchHistory>());
        setValue(LATEST_VISIBLE, false);
        mHistoryModel.clearHistory();
    }

    @Override
    protected void onClearBindings() {
        super.onClearBindings();
        for (Disposable disposable : mDisposableList) {
            // Disposing stops the callbacks of subscriptions still running, such as a history load
            // or save, so they no longer set values once the bindings are cleared.
            disposable.dispose();
        }
        mDisposableList.clear();
    }

}
