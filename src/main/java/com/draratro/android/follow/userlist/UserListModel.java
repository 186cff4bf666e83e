/*
 * Loads pages of users for one user id, from the fans endpoint in FANS mode and from the follow
 * list endpoint in any other mode.
 */
package com.draratro.android.follow.userlist;

import com.draratro.android.http.ListData;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.user.userinfo.User;

import com.draratro.android.http.Response;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserListModel extends ListPageModel<User> {

    /**
     * Both fields default to 0 and should be set through the setters before the first fetch; mode
     * 0 is FOLLOWERS, so an unset mode loads the follow list.
     */
    private int userId;
    private int mode;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        int NONE = -1;
        // Same values as ActivityNavigator.startUserFollowList (0) and startUserFanList (1).
        int FANS = 1;
        int FOLLOWERS = 0;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected Observable<ListData<User>> fetchPage(int page, int pageSize) {
        Observable<Response<ListData<User>>> observable;
        // Any mode other than FANS, including NONE, falls through to the follow list.
        if (mode == Mode.FANS) {
            observable = ApiManager.getInstance().getApiService()
                    .getFansList(page, pageSize, userId);
        } else {
            observable = ApiManager.getInstance().getApiService()
                    .getFollowList(page, pageSize, userId);
        }

        // Requests run on the io scheduler, the RxSchedulers transformer turns each Response into
        // its ListData, and results are delivered on the main thread.
        return observable.subscribeOn(Schedulers.io())
                .compose(RxSchedulers.<ListData<User>, Response<ListData<User>>>applySchedulers())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
