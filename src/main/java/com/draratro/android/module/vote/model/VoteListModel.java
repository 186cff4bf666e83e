package com.draratro.android.module.vote.model;

import com.au.pattern.collection.ObservableList;
import com.draratro.android.module.vote.pojo.VoteContentItem;

/**
 * The vote list of the vote list page, shared with the detail pager that slides through it.
 */
public class VoteListModel extends VoteListViewModel {

    /**
     * The items; observers hear every insert.
     */
    public ObservableList<VoteContentItem> getListChanges() {
        return getList();
    }

    /**
     * The detail page now loading more items (sent as the list type).
     */
    public void setDetailSource(String source) {
        setPageName(source);
    }
}
