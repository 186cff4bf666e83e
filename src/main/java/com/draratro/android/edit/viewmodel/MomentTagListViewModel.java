/*
 * Pages through the tags of one category so the user can add them to a moment. initData builds the
 * first page from the category's own tag list and marks each tag whose id is in the selected list.
 * Later pages come from a lazily created CategoryTagListModel; the code drops entries already
 * shown, marks selected ones the same way and pushes the page as an incremental update. selectTag
 * and unselectTag change the selection flag of a single row in place. initData should run before
 * the first model() call, because the model fixes its category id when it is created.
 */
package com.draratro.android.edit.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.edit.pojo.CategoryTagInfo;
import com.draratro.android.edit.pojo.HashTagCategoryInfo;
import com.draratro.android.edit.tag.CategoryTagListModel;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;

import java.util.ArrayList;
import java.util.List;

public class MomentTagListViewModel extends ListPageViewModel<CategoryTagInfo> {

    /**
     * Sent to the view: VME_HAS_DATA says whether the first page has tags, and VME_ADD_ITEM
     * carries the tag whose add button was clicked.
     */
    public static final String VME_HAS_DATA = "vme_has_data";
    public static final String VME_ADD_ITEM = "vme_add_item";

    private CategoryTagListModel mModel;
    public static final String VIEW_EVENT_CLICK_ITEM = "view_event_click_item";
    public static final String VIEW_EVENT_CLICK_ITEM_ADD = "view_event_click_item_add";

    private HashTagCategoryInfo mTagCategoryInfo;
    private List<HashTagInfo> mSelectedTagList;
    private List<CategoryTagInfo> mFirstTagList;

    {
        // Instance initializers run after the super constructor and before the constructor body,
        // so the click handler is bound before any caller gets the object.
        doBinding();
    }

    public MomentTagListViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<CategoryTagInfo> model() {
        // The category id is read only here, on first use; -1 stands in when no category is set,
        // and a later initData with another category does not change the model.
        if (mModel == null) {
            mModel = new CategoryTagListModel(
                    mTagCategoryInfo == null ? -1L : mTagCategoryInfo.categoryId
            );
        }
        return mModel;
    }

    private void doBinding() {
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_ITEM_ADD,
                (ListItemViewEventHandler<CategoryTagInfo>) (eventType, position, info,
                        source, payload) -> fireEvent(VME_ADD_ITEM, info));
    }

    public void initData(HashTagCategoryInfo tagCategoryInfo,
            List<HashTagInfo> selectedTagList) {
        mTagCategoryInfo = tagCategoryInfo;
        mSelectedTagList = selectedTagList;

        convertTagList(selectedTagList);

        // The full list is set here, replacing the list, while later changes go through
        // incremental updates.
        setBindingValue("dataList", mFirstTagList);
        fireEvent(VME_HAS_DATA, !CollectionUtil.isEmpty(mFirstTagList));
    }

    private void convertTagList(List<HashTagInfo> selectedTagList) {
        // A new list is made each time, so a null or empty category leaves an empty list rather
        // than null or the old tags.
        mFirstTagList = new ArrayList<>();

        if (mTagCategoryInfo == null || CollectionUtil.isEmpty(mTagCategoryInfo.tagList)) {
            return;
        }

        for (HashTagInfo tag : mTagCategoryInfo.tagList) {
            CategoryTagInfo info = new CategoryTagInfo(tag);
            // Tags are matched by id. For example, category ids 1, 2 and 3 with id 2 selected give
            // only the second entry isSelected true; the rest keep the default.
            if (!CollectionUtil.isEmpty(selectedTagList)) {
                for (HashTagInfo selected : selectedTagList) {
                    if (selected.id == tag.id) {
                        info.isSelected = true;
                    }
                }
            }
            mFirstTagList.add(info);
        }
    }

    public void unselectTag(HashTagInfo tag) {
        // Both methods build a fresh CategoryTagInfo, so finding its row through indexOf depends
        // on CategoryTagInfo.equals, not on object identity.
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

        // -1 means the tag is not in the loaded pages, and the call changes nothing.
        int position = getDataList().indexOf(categoryTagInfo);

        if (position == -1) {
            return;
        }

        categoryTagInfo.isSelected = select;
        // The fresh object replaces the row in the backing list, and UpdateSingle then refreshes
        // only that position.
        getDataList().set(position, categoryTagInfo);

        setBindingValue("dataList", UpdateSingle.of(position, categoryTagInfo));
    }

    public int getCount() {
        List arrayList = (List) getBindingValue("dataList");
        // 0 when no list has been bound yet.
        return null != arrayList ? arrayList.size() : 0;
    }

    @Override
    protected void onLoadMoreList(List<CategoryTagInfo> newList) {
        List currentList = (List) getBindingValue("dataList");
        // remove(Object) drops incoming entries equal to ones already shown, changing the caller's
        // list in place, so a page that overlaps the first page adds no duplicates.
        if (!CollectionUtil.isEmpty(currentList) && !CollectionUtil.isEmpty(newList)) {
            for (CategoryTagInfo tag : (List<CategoryTagInfo>) currentList) {
                newList.remove(tag);
            }
        }
        // Uses the list captured in initData, so tags selected later are not marked on new pages.
        if (!CollectionUtil.isEmpty(newList) && !CollectionUtil.isEmpty(mSelectedTagList)) {
            for (CategoryTagInfo tag : newList) {
                for (HashTagInfo selected : mSelectedTagList) {
                    if (selected.id == tag.id) {
                        tag.isSelected = true;
                    }
                }
            }
        }

        // Only the filtered page is pushed, as an incremental list update.
        setBindingValue("dataList", ListUpdate.of(newList));
    }
}
