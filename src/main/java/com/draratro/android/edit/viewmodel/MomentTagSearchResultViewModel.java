/*
 * Shows paged tag search results for a keyword and lets the user add a tag or create a new one.
 * setSearchKey passes the keyword to TagSearchModel; when it changed, the current load is
 * cancelled and the list is cleared. Each refreshed or appended page is marked against the
 * selected tags before the base class handles it. A refresh then reports whether there is data,
 * whether there are more pages and whether one result matches the keyword exactly, which lets the
 * view decide whether to offer creating that tag. createTag sends one creation request at a time
 * through RecentTagRepository. setSelectedTagList should be called before results arrive for the
 * marks to apply.
 */
package com.draratro.android.edit.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.pojo.CategoryTagInfo;
import com.draratro.android.edit.tag.RecentTagRepository;
import com.draratro.android.edit.tag.TagSearchModel;
import com.draratro.android.log.AppLogger;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.List;

public class MomentTagSearchResultViewModel extends ListPageViewModel<CategoryTagInfo> {

    /**
     * VME_CREATE_TAG_SUCCESS carries the created HashTagInfo, while VME_CREATE_TAG_FAILURE carries
     * no payload.
     */
    public static final String VIEW_EVENT_CLICK_ITEM_ADD = "view_event_click_item_add";
    public static final String VME_ADD_ITEM = "vme_add_item";
    public static final String VME_HAS_DATA = "vme_has_data";
    public static final String VIEW_EVENT_CLICK_ITEM = "view_event_click_item";
    public static final String VME_HAS_MATCH_DATA = "vme_has_match_data";
    public static final String VME_HAS_MORE = "vme_has_more";
    public static final String VME_CREATE_TAG_SUCCESS = "vme_create_tag_success";
    public static final String VME_CREATE_TAG_FAILURE = "vme_create_tag_failure";

    /**
     * Serves as the paging model; the repository below is used here only to create tags.
     */
    private TagSearchModel mTagSearchModel = new TagSearchModel();
    private RecentTagRepository mTagModel = new RecentTagRepository();

    /**
     * Kept for hasMatchData's comparison against result names.
     */
    private String mSearchKeyword;

    private List<HashTagInfo> mSelectedTagList;

    {
        doBinding();
    }

    public MomentTagSearchResultViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<CategoryTagInfo> model() {
        return mTagSearchModel;
    }

    private void doBinding() {
        // Forwards the clicked row's CategoryTagInfo as VME_ADD_ITEM.
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_ITEM_ADD,
                (ListItemViewEventHandler<CategoryTagInfo>) (eventType, position, info,
                        source, payload) -> fireEvent(VME_ADD_ITEM, info));
    }

    public void unselectTag(HashTagInfo tag) {
        select(new CategoryTagInfo(tag), false);
    }

    public void selectTag(HashTagInfo tag) {
        select(new CategoryTagInfo(tag), true);
    }

    private void select(CategoryTagInfo categoryTagInfo, boolean select) {
        if (categoryTagInfo == null) {
            return;
        }

        if (CollectionUtil.isEmpty(getDataList())) {
            return;
        }

        // The lookup uses CategoryTagInfo.equals on a freshly built object; a tag not in the
        // results leaves the list untouched.
        int position = getDataList().indexOf(categoryTagInfo);

        if (position == -1) {
            return;
        }

        categoryTagInfo.isSelected = select;
        getDataList().set(position, categoryTagInfo);

        // Only the changed row is refreshed; the rest of the list keeps its binding.
        setBindingValue("dataList", UpdateSingle.of(position, categoryTagInfo));
    }

    public boolean setSearchKey(String searchKey) {
        mSearchKeyword = searchKey;
        // updateKeyword reports whether the keyword differs. If it does not, current results and
        // any load in progress are kept.
        boolean searchKeyChanged = mTagSearchModel.updateKeyword(searchKey);
        if (searchKeyChanged) {
            // 更新了搜索词，取消上一个加载句柄
            disposeCurrentLoading();
            // Clearing the list stops results for the old keyword from showing while the new
            // search loads.
            setValue("dataList", Collections.emptyList());
        }
        return searchKeyChanged;
    }

    @Override
    protected void onRefreshList(List<CategoryTagInfo> newList) {
        // Marks are set before super so the base class receives tags already flagged. The events
        // come after it because hasMatchData reads getDataList.
        updateSelectStatus(newList);
        super.onRefreshList(newList);
        fireEvent(VME_HAS_DATA, !CollectionUtil.isEmpty(newList));
        fireEvent(VME_HAS_MORE, hasMore());
        fireEvent(VME_HAS_MATCH_DATA, hasMatchData());
    }

    @Override
    protected void onLoadMoreList(List<CategoryTagInfo> newList) {
        updateSelectStatus(newList);
        super.onLoadMoreList(newList);
    }

    /**
     * Set while a creation request is in flight; both the success and error callbacks reset it.
     */
    private boolean isRequestingCreateTag;

    // 创建标签，有一个没有完成就不请求
    @SuppressLint({"AutoDispose", "CheckResult"})
    public void createTag(String tagName) {
        // A second call while one request is pending is logged and dropped, not queued.
        if (isRequestingCreateTag) {
            AppLogger.info("-----is requesting create tag , return");
            return;
        }
        isRequestingCreateTag = true;

        // The subscription is not kept, which is what the lint suppressions above cover.
        mTagModel.createTag(tagName)
                .subscribe((Consumer<HashTagInfo>) info -> {
                    fireEvent(VME_CREATE_TAG_SUCCESS, info);
                    isRequestingCreateTag = false;
                }, e -> {
                    AppLogger.error("create tag_ failure: " + Log.getStackTraceString(e));
                    fireEvent(VME_CREATE_TAG_FAILURE);
                    isRequestingCreateTag = false;
                });
    }

    private boolean hasMatchData() {
        if (TextUtils.isEmpty(mSearchKeyword)) {
            return false;
        }

        List<CategoryTagInfo> dataList = getDataList();
        if (CollectionUtil.isEmpty(dataList)) {
            return false;
        }

        for (CategoryTagInfo tag : dataList) {
            if (TextUtils.isEmpty(tag.name)) {
                continue;
            }

            // Comparison ignores case through toLowerCase in the default locale. Keyword "Cat"
            // matches a result named "CAT" but not "Cats", so only an exact name counts as a
            // match.
            if (mSearchKeyword.toLowerCase().equals(tag.name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private void updateSelectStatus(List<CategoryTagInfo> newList) {
        if (CollectionUtil.isEmpty(newList)) {
            return;
        }

        for (CategoryTagInfo tag : newList) {
            // With no selected tags every flag stays as the model built it; flags are only ever
            // set to true here, never cleared.
            if (CollectionUtil.isEmpty(mSelectedTagList)) {
                continue;
            }

            for (HashTagInfo selected : mSelectedTagList) {
                if (selected.id == tag.id) {
                    tag.isSelected = true;
                }
            }
        }
    }

    public void setSelectedTagList(List<HashTagInfo> selectedTagList) {
        mSelectedTagList = selectedTagList;
    }

    public int getCount() {
        // Counts through the model rather than the bound list, unlike the tag list screen.
        return model().getItemCount();
    }
}
