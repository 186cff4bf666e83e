/*
 * View model for post search results. ContentSearchModel serves as its paging model. It tags each
 * item click stat with the current keyword, the search type and the item position.
 */
package com.draratro.android.search.result.content;

import android.app.Application;

import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.lib.base.ListPageModel;

import java.util.Collections;

public class SearchContentListViewModel extends ContentListViewModel<ContentItem> {
    protected ContentSearchModel mModel = new ContentSearchModel();

    private int mSearchType;

    public SearchContentListViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        return mModel;
    }

    /**
     * Returns whether the keyword changed. On a change it cancels any page load still running and
     * empties dataList, so rows from the old keyword cannot mix with the new results.
     */
    public boolean setSearchKey(String newStr) {
        boolean updated = mModel.updateKeyword(newStr);
        if (updated) {
            disposeCurrentLoading();
            setValue("dataList", Collections.emptyList());
        }
        return updated;
    }

    /**
     * Used only for click stats, not for the query itself.
     */
    public void setSearchType(int searchType) {
        mSearchType = searchType;
    }

    @Override
    protected void statItemClick(ContentItem item, int pos) {
        AdStatReporter.contentEvent(item, pageName(), "post_click")
                .putString("keyword", mModel.getKeyword())
                .put("search_type", mSearchType)
                .put("search_position", pos)
                .report();
    }

    @Override
    public String pageName() {
        return "search_post";
    }
}
