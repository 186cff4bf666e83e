/*
 * Drives the search screen's header: the row of selected tags and the keyword box. registerSearch
 * watches an EditText and, after a pause in typing, sends the text as VME_UPDATE_SEARCH_CONTENT so
 * the screen can start a search. Tapping a selected tag removes it by position from the stored
 * list, updates the bound row and reports whether any tags remain. setSelectedTagList must run
 * before such a tap, since the handler removes from that list.
 */
package com.draratro.android.edit.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;
import android.widget.EditText;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;

import com.au.utils.collection.CollectionUtil;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.tag.RecentTagRepository;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MomentTagSearchViewModel extends BaseViewModel {

    /**
     * VME_DELETE_SELECTED_TAG_ITEM carries the removed tag, and VME_HAS_SELECTED_TAG_LIST carries
     * whether any selected tags remain.
     */
    public static final String VME_UPDATE_SEARCH_CONTENT = "vme_update_search_content";
    public static final String SELECTED_TAG_LIST = "selected_tag_list";
    public static final String VME_HAS_SELECTED_TAG_LIST = "vme_has_selected_tag_list";
    public static final String VIEW_EVENT_CLICK_SELECTED_ITEM = "ve_click_selected_item";
    public static final String VME_DELETE_SELECTED_TAG_ITEM = "vme_delete_selected_tag_item";

    private RecentTagRepository mTagModel = new RecentTagRepository();
    private List<HashTagInfo> mSelectedTagList;

    {
        doBinding();
    }

    public MomentTagSearchViewModel(@NonNull Application application) {
        super(application);
    }

    private void doBinding() {
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_SELECTED_ITEM,
                (eventType,
                        position,
                        item,
                        source,
                        payload) -> {
                    // Removes from the list passed to setSelectedTagList, so the caller's list
                    // shrinks as well. ListRemoveUpdate then deletes just that row from the bound
                    // view.
                    fireEvent(VME_DELETE_SELECTED_TAG_ITEM, mSelectedTagList.remove(position));
                    setBindingValue(SELECTED_TAG_LIST, ListRemoveUpdate.of(position));
                    fireEvent(VME_HAS_SELECTED_TAG_LIST, !CollectionUtil.isEmpty(mSelectedTagList));
                });
    }

    // 输入的关键字变化
    @SuppressLint({"AutoDispose", "CheckResult"})
    public void registerSearch(EditText searchTv) {
        RxTextView.textChanges(searchTv)
                .skip(1L)
                // debounced on the main thread: the search below updates views
                .debounce(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .flatMap(keyword -> {
                    String searchKey = keyword.toString();
                    AppLogger.info("------searchKey: " + searchKey);
                    fireEvent(VME_UPDATE_SEARCH_CONTENT, searchKey);
                    return Observable.just(true);
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Boolean>) result -> {
                }, e -> AppLogger.error("Save desc error", Log.getStackTraceString(e)));
    }

    public void setSelectedTagList(List<HashTagInfo> selectedTagList) {
        mSelectedTagList = selectedTagList;
        // The same list instance is bound and stored, so later removals act on both.
        setBindingValue(SELECTED_TAG_LIST, mSelectedTagList);
        fireEvent(VME_HAS_SELECTED_TAG_LIST, !CollectionUtil.isEmpty(selectedTagList));
    }

    public void updateRecentUsedList(HashTagInfo tag) {
        mTagModel.addRecentTag(tag);
    }

    /**
     * Returns the stored list itself, including any removals made by taps.
     */
    public List<HashTagInfo> getSelectedTags() {
        return mSelectedTagList;
    }
}
