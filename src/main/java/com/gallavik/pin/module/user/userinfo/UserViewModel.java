/*
 * Keeps a profile's state as keyed binding values, loads the user from the API and writes the
 * result under every key, so that the fragment's bindings refresh. It registers with EventBus when
 * constructed and unregisters in onDestroy. A profile-update event reloads the info when the shown
 * id belongs to the session user, and a login event is passed on to the fragment as
 * VME_USER_LOGIN. loadUserInfo, getUserId and handleUpdateInfoEvent unbox the KEY_USER_ID value to
 * a long, so that value must be bound first; isHostUser returns false instead.
 */
package com.gallavik.pin.module.user.userinfo;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserViewModel extends BaseViewModel {

    public static final String KEY_USER_ID = "key_user_id";
    public static final String KEY_AVATAR = "key_avatar";
    public static final String KEY_USER = "key_user";
    public static final String KEY_NICKNAME = "KEY_NICK_NAME";
    public static final String KEY_DESC = "key_desc";
    public static final String KEY_USER_BG = "key_user_bg";
    public static final String KEY_TITLE = "key_title";

    public static final String VM_EVENT_SUCCESS = "vm_event_success";
    public static final String VME_USER_LOGIN = "vme_user_login";

    public UserViewModel(@NonNull Application application) {
        super(application);
        EventBus.getDefault().register(this);
    }

    /**
     * 加载用户信息
     */
    @SuppressLint("CheckResult")
    public void loadUserInfo(boolean isRefresh) {
        // An id of 0 skips the request, which covers a page opened without a resolvable id.
        final long userId = (long) getBindingValue(KEY_USER_ID);
        if (userId == 0) {
            return;
        }

        // handleResult unwraps the API response; the call runs on the io scheduler, delivers on
        // the main thread and is disposed when the owner is destroyed.
        ApiManager.getInstance().getApiService().getUserInfo(userId, isRefresh)
                .compose(RxSchedulers.handleResult())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        AppLogger.debug("loadUserInfo user = %s", user.toString());
                        // The session is updated and VM_EVENT_SUCCESS is fired before the binding
                        // values change.
                        UserSession.getInstance().updateUser(user);
                        fireEvent(VM_EVENT_SUCCESS);
                        setUserBindingValue(user);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only logged, so the bindings keep their previous values.
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    /**
     * 设置用户信息
     *
     * @param user 用户信息
     */
    private void setUserBindingValue(User user) {
        // Writing the id as well lets getUserId and isHostUser follow whichever user was last
        // loaded.
        setBindingValue(KEY_USER_ID, user.userId);
        setBindingValue(KEY_USER, user);
        setBindingValue(KEY_NICKNAME, user.nickName);
        setBindingValue(KEY_AVATAR, user);
        setBindingValue(KEY_DESC, user.getDesc());
        setBindingValue(KEY_USER_BG, user);
        setBindingValue(KEY_TITLE, user.nickName);
    }


    /**
     * 替换系统缓存用户
     */
    public void reloadUserInfo() {
        AppLogger.debug("reloadUserInfo : " + UserSession.getInstance().getUser());
        // Uses the session's stored user rather than making a new request.
        setUserBindingValue(UserSession.getInstance().getUser());
    }

    /**
     * 用户信息更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateInfoEvent(UpdateUserInfoEvent event) {
        AppLogger.debug("handleUpdateInfoEvent");
        long userId = (long) getBindingValue(KEY_USER_ID);
        // Only a page showing the session user refetches after a profile update.
        if (UserSession.getInstance().isCurrentUser(userId)) {
            loadUserInfo(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogin(LoginEvent event) {
        // Passes the login on so the fragment can switch from the signed-out layout.
        fireEvent(VME_USER_LOGIN);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        EventBus.getDefault().unregister(this);
    }

    public User getUser() {
        return (User) getBindingValue(KEY_USER);
    }

    public long getUserId() {
        return (long) getBindingValue(KEY_USER_ID);
    }

    /**
     * Any failure, such as an unbound id, counts as not the host user.
     */
    public boolean isHostUser() {
        try {
            return UserSession.getInstance()
                    .isCurrentUser((long) getBindingValue(KEY_USER_ID));
        } catch (Throwable e) {
            return false;
        }

    }

}
