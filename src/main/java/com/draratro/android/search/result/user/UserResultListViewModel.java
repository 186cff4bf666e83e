/*
 * Paging view model for user search results. UserSearchModel supplies its pages. The constructor
 * turns a row click into a click stat followed by a VME_TO_USER event that carries the clicked
 * User, and the fragment answers that event by navigating. The search type is kept only for stats.
 */
package com.draratro.android.search.result.user;

import android.app.Application;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Collections;

public class UserResultListViewModel extends ListPageViewModel<User> {
    public static final String VIEW_EVENT_CLICK_ITEM = "view_event_click_item";
    public static final String VME_TO_USER = "vme_to_user";

    private UserSearchModel mModel = new UserSearchModel();
    private int mSearchType;

    public UserResultListViewModel(Application application) {
        super(application);
        // The stat is reported before the event fires, so it uses the keyword that is current at
        // click time.
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_ITEM,
                (ListItemViewEventHandler<User>) (event, pos, model, changePayload, eventSender) -> {
                    statItemClick(model, pos);
                    fireEvent(VME_TO_USER, model);
                });
    }

    /**
     * Returns whether the keyword changed; on a change it cancels the running load and empties
     * dataList before any new page arrives.
     */
    public boolean setSearchKey(String newStr) {
        boolean updated = mModel.updateKeyword(newStr);
        if (updated) {
            disposeCurrentLoading();
            setValue("dataList", Collections.emptyList());
        }
        return updated;
    }

    @Override
    protected ListPageModel<User> model() {
        return mModel;
    }

    public void setSearchType(int searchType) {
        mSearchType = searchType;
    }

    /**
     * Reads user.userId, so the clicked model must not be null.
     */
    protected void statItemClick(User user, int pos) {
        StatUtil.buildEvent("search_user", "user_click")
                .putString("keyword", mModel.getKeyword())
                .put("search_type", mSearchType)
                .put("search_position", pos)
                .put("others_id", user.userId)
                .report();
    }
}
