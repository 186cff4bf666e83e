/*
 * Backs the main tag picker. It loads tag categories through a TagCategoryRepository built with a
 * count of 7 and recent tags through RecentTagRepository, and reports each outcome as an event.
 * Tapping a recent tag adds it to the selected list unless it is already there, and tapping a
 * selected tag removes it by position; both report the change to the view. clearRecentUsedTagList
 * empties the bound recent list first and then clears the repository.
 */
package com.draratro.android.edit.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.pojo.HashTagCategoryInfo;
import com.draratro.android.edit.tag.RecentTagRepository;
import com.draratro.android.edit.tag.TagCategoryRepository;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MomentTagViewModel extends BaseViewModel {

    public static final String VIEW_EVENT_CLICK_SELECTED_ITEM = "ve_click_selected_item";
    public static final String VIEW_EVENT_CLICK_RECENT_USED_ITEM = "ve_click_recent_used_item";

    public static final String VME_DELETE_SELECTED_TAG_ITEM = "vme_delete_selected_tag_item";
    public static final String VME_ADD_SELECTED_TAG_ITEM = "vme_add_selected_tag_item";

    public static final String TAG_CATEGORY_INFO = "tag_category_info";
    public static final String RECENT_USED_TAG_LIST = "recent_used_tag_list";
    public static final String VME_HAS_RECENT_USED_TAG_LIST = "vme_has_recent_used_tag_list";

    public static final String VME_GET_TAG_CATEGORY_INFO_SUCCESS = "vme_get_tag_category_info_success";
    public static final String VME_GET_TAG_CATEGORY_INFO_FAILURE = "vme_get_tag_category_info_failure";
    public static final String VME_GET_RECENT_USED_TAG_LIST_SUCCESS = "vme_get_recent_used_tag_list_success";
    public static final String VME_GET_RECENT_USED_TAG_LIST_FAILURE = "vme_get_recent_used_tag_list_failure";
    public static final String VME_CLEAR_RECENT_USED_TAG_LIST_SUCCESS = "vme_clear_recent_used_tag_list_success";

    private static final int TAG_CATEGORY_COUNT = 7;

    private TagCategoryRepository mTagCategoryModel = new TagCategoryRepository(TAG_CATEGORY_COUNT);
    private RecentTagRepository mTagModel = new RecentTagRepository();

    private List<HashTagInfo> mSelectedTagList;

    {
        doBinding();
    }

    public MomentTagViewModel(@NonNull Application application) {
        super(application);
    }

    private void doBinding() {
        // Removes by position from the list set through setSelectedTagList and sends the removed
        // tag. Unlike the search screen, no binding update is pushed here, so the view must react
        // to the event.
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_SELECTED_ITEM,
                (eventType,
                        position,
                        item,
                        source,
                        payload) -> fireEvent(VME_DELETE_SELECTED_TAG_ITEM,
                        mSelectedTagList.remove(position)));

        bindListItemViewEventHandler(VIEW_EVENT_CLICK_RECENT_USED_ITEM,
                (ListItemViewEventHandler<HashTagInfo>) (eventType,
                        position,
                        item,
                        source,
                        payload) -> {
                    // Created on demand so recent-tag taps work before setSelectedTagList; such a
                    // list is this object's own, not the caller's.
                    if (mSelectedTagList == null) {
                        mSelectedTagList = new ArrayList<>();
                    }
                    // contains relies on HashTagInfo.equals; a tag already selected is ignored
                    // with no event.
                    if (mSelectedTagList.contains(item)) {
                        return;
                    }
                    mSelectedTagList.add(item);
                    fireEvent(VME_ADD_SELECTED_TAG_ITEM, item);
                });
    }

    /**
     * Guards against overlapping category loads; both the success and error callbacks reset it, so
     * a retry is possible after a failure.
     */
    private boolean isLoadingTagCategoryList;

    @SuppressLint({"AutoDispose", "CheckResult"})
    public void loadTagCategoryList() {
        if (isLoadingTagCategoryList) {
            AppLogger.info("Loading tag category list, return");
            return;
        }
        isLoadingTagCategoryList = true;

        mTagCategoryModel.getTagCategories()
                .subscribe((Consumer<List<HashTagCategoryInfo>>) list -> {
                    // Categories reach the view only through this event, not a binding, followed
                    // by the success event.
                    fireEvent(TAG_CATEGORY_INFO, list);
                    fireEvent(VME_GET_TAG_CATEGORY_INFO_SUCCESS);
                    isLoadingTagCategoryList = false;
                }, e -> {
                    fireEvent(VME_GET_TAG_CATEGORY_INFO_FAILURE);
                    isLoadingTagCategoryList = false;
                });
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    public void loadRecentUsedTagList() {
        // There is no in-flight guard here, so each call subscribes again and the latest result to
        // arrive sets the binding.
        mTagModel.getRecentTags()
                .subscribe((Consumer<List<HashTagInfo>>) list -> {
                    setBindingValue(RECENT_USED_TAG_LIST, list);
                    fireEvent(VME_HAS_RECENT_USED_TAG_LIST, !CollectionUtil.isEmpty(list));
                    fireEvent(VME_GET_RECENT_USED_TAG_LIST_SUCCESS);
                }, e -> fireEvent(VME_GET_RECENT_USED_TAG_LIST_FAILURE));
    }

    public void setSelectedTagList(List<HashTagInfo> selectedTagList) {
        mSelectedTagList = selectedTagList;
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    public void clearRecentUsedTagList() {
        // The binding is emptied before the repository call, so the list disappears at once. A
        // failed clear is only logged and the view stays empty.
        setBindingValue(RECENT_USED_TAG_LIST, Collections.EMPTY_LIST);
        mTagModel.clearRecentTags()
                .subscribe((Consumer<Boolean>) result -> {
                    AppLogger.info("clear recent used tag list success");
                    fireEvent(VME_CLEAR_RECENT_USED_TAG_LIST_SUCCESS);
                }, e -> AppLogger.error("clear recent used tag list failure: " + Log.getStackTraceString(
                        e)));
    }
}
