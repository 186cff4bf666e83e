package com.draratro.android.slidelist;

import android.text.TextUtils;

import com.au.pattern.collection.ObservableList;
import com.gallavik.pin.lib.base.ListPageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A paged list shared by a list page and the detail pager sliding through it (both find it in
 * {@link ListModelCache}). The list type sent to the server is the page that opened it, or else
 * the list's own name.
 */
public abstract class SlideListModel<T> extends ListPageModel<T> {
    protected String listName;
    private String mPageName;

    public SlideListModel() {
        super(new ObservableList<>(new ArrayList<>()));
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    public String getListType() {
        return TextUtils.isEmpty(mPageName) ? listName : mPageName;
    }

    public List<T> getItems() {
        return getList();
    }
}
