/*
 * View model for the fans or follow list screen. setDataContext must be called before any load,
 * because it creates the UserListModel that model() returns. It turns row taps into VME_TO_USER
 * events. While it is alive it listens on EventBus for follow status changes and removes rows that
 * no longer belong in the list.
 */
package com.draratro.android.follow.userlist;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.manager.UserSession;
import com.draratro.android.follow.FollowStatusEvent;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserListViewModel extends ListPageViewModel<User> {

    private UserListModel mModel;
    private int mUserId;
    private int mMode;

    public static final String VIEW_EVENT_CLICK_ITEM = "ve_click_item";
    public static final String VIEW_EVENT_FOLLOW_CLICK = "ve_follow_click";
    public static final String VME_TO_USER = "vme_to_user";

    public UserListViewModel(Application application) {
        super(application);
        registerEventHandlers();
        // Registered for the whole life of the view model and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void registerEventHandlers() {
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_ITEM, (ListItemViewEventHandler<User>) (event, pos, item, extra, view) -> {
            // The tapped User is passed on unchanged as the event payload.
            fireEvent(VME_TO_USER, item);
        });
    }

    public void setDataContext(int userId, int mode) {
        mUserId = userId;
        mMode = mode;

        // Each call builds a new model, so changing the context discards earlier paging state.
        mModel = new UserListModel();
        mModel.setUserId(mUserId);
        mModel.setMode(mMode);
    }

    @Override
    protected ListPageModel<User> model() {
        return mModel;
    }

    public String emptyListPromptText() {
        // Four prompts, depending on whether the list is the current user's own and whether it
        // shows fans or followed users.
        if (mMode == UserListModel.Mode.FANS) {
            if (UserSession.getInstance().isCurrentUser(mUserId)) {
                return "你还没有被关注哦，快去发布动态吸引TA的注意吧~";
            }
            return "还没有人关注TA，来当TA的第一个粉丝吧！";

        } else {
            if (UserSession.getInstance().isCurrentUser(mUserId)) {
                return "你还没有关注任何人，快去关注你喜欢的TA吧~";
            }
            return "TA还没有关注任何人";
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowStatusEvent e) {
        if (e != null && e.status == 3) {
            // Reads the list currently bound to the view.
            List<User> userList = (List<User>) getValue("dataList");
            // On the current user's own follow list, the row for the event's user is removed; on
            // their own fans list, nothing changes.
            if (UserSession.getInstance().isCurrentUser(mUserId)) {
                User user = CollectionUtil.find(userList, value -> value.userId == e.userId);
                if (user != null && mMode != UserListModel.Mode.FANS) {
                    setBindingValue("dataList", ListRemoveUpdate.of(user));
                }
            } else {
                // 删除当前用户
                if (mMode == UserListModel.Mode.FANS && e.userId == mUserId) {
                    // On another user's fans list, an event about that user removes the current
                    // user's row. Example: when viewing user 42's fans, an event for userId 42
                    // removes the row whose userId equals the logged-in user's id.
                    User currentUser = CollectionUtil.find(userList, value -> value.userId == UserSession.getInstance().getUserId());
                    if (currentUser != null) {
                        setBindingValue("dataList", ListRemoveUpdate.of(currentUser));
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        // Undoes the constructor's registration so the bus stops delivering events to this view
        // model.
        EventBus.getDefault().unregister(this);
    }
}
