package com.draratro.android.follow.userlist;

import com.draratro.android.http.ListData;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.e;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserListModel extends ListPageModel<User> {

    /**
     * Stays 0 unless setUserId is called.
     */
    private int userId;
    private int mode;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        /**
         * NONE marks the absence of the intent extra. UserListActivity closes when it sees it.
         */
        int NONE = -1;
        int FANS = 0;
        int FOLLOWERS = 1;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected e<ListData<User>> fetchPage(int page, int pageSize) {
        e<ListData<User>> observable;
        // Only FANS fetches fans. Every other mode, NONE included, fetches the follow list.
        if (mode == Mode.FANS) {
            observable = ApiManager.getInstance().getApiService()
                    .getFansList(page, pageSize, userId);
        } else {
            observable = ApiManager.getInstance().getApiService()
                    .getFollowList(page, pageSize, userId);
        }

        return observable.b(io.reactivex.schedulers.a.b())
                .a(RxSchedulers.applySchedulers())
                .a(io.reactivex.a.b.a.a());
    }
}
