/*
 * Drives the combined search list through AllResultModel. After each refresh it publishes the
 * model's users, has-more flag and hot tags under the keys that AllResultFragment binds to.
 * Keyword changes go through setSearchKey, and item clicks report the keyword, search type and
 * position.
 */
package com.draratro.android.search.result.all;

import android.app.Application;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.module.home.viewmodel.ContentListViewModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Collections;
import java.util.List;

public class AllResultViewModel extends ContentListViewModel<ContentItem> {

    static final String TOPIC_VISIBLE = "topic_visible";
    static final String TOPIC_LIST = "topic_list";
    static final String USER_VISIBLE = "user_visible";
    static final String USER_LIST = "user_list";

    static final String USER_MORE_VISIBLE = "user_more_visible";

    protected AllResultModel mModel = new AllResultModel();

    private int mSearchType;

    public AllResultViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        return mModel;
    }

    @Override
    protected void onRefreshList(List<ContentItem> list) {
        super.onRefreshList(list);

        final List<User> userList = mModel.getUsers();
        // USER_LIST is written only when users exist, so for an empty result the old list stays
        // but USER_VISIBLE hides it; TOPIC_LIST below follows the same rule.
        if (!CollectionUtil.isEmpty(userList)) {
            setValue(USER_LIST, userList);
        }
        setValue(USER_VISIBLE, !CollectionUtil.isEmpty(userList));
        setValue(USER_MORE_VISIBLE,mModel.getHasMore());

        final List<HashTagInfo> tagList = mModel.getHotTags();
        if (CollectionUtil.isEmpty(tagList)) {
            setValue(TOPIC_VISIBLE, false);
        } else {
            setValue(TOPIC_VISIBLE, true);
            setValue(TOPIC_LIST, tagList);
        }
    }

    @Override
    protected boolean isListEmpty() {
        // The empty state shows only when tags, users and content are all empty, so a page with
        // only users or only topics still counts as having content.
        return CollectionUtil.isEmpty(mModel.getHotTags()) && CollectionUtil.isEmpty(mModel.getUsers())
                && super.isListEmpty();
    }

    public boolean setSearchKey(String key) {
        final boolean updateKey = mModel.updateKeyword(key);
        // On a new keyword, any load for the old one is cancelled and the content list is cleared.
        // The flag is returned so callers can skip the reload when nothing changed.
        if (updateKey) {
            disposeCurrentLoading();
            setValue("dataList", Collections.emptyList());
        }
        return updateKey;
    }

    public void setSearchType(int searchType) {
        mSearchType = searchType;
    }

    @Override
    protected void statItemClick(ContentItem contentItem, int index) {
        // The index becomes search_position. mSearchType is whatever the fragment last set from
        // its arguments, and 0 until then.
        AdStatReporter.reportEvent(contentItem, pageName(), "post_click")
                .put("keyword", mModel.getKeyword())
                .put("search_type", mSearchType)
                .put("search_position", index)
                .send();
    }


    @Override
    public String pageName() {
        return "search_all";
    }
}
