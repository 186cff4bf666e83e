/*
 * Holds the logged-in user and session id in memory, restored from SharedPreferences on first
 * access. setUser and logout change memory state and post EventBus events at once. They hand
 * saving, removal and the Messenger disconnect to IPCUtil.execute. updateUser rewrites the stored
 * user only when it matches the current id. isLoggedIn rests solely on a non-empty session id.
 */
package com.weltezo.android.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.uc.android.library.easyipc.util.IPCUtil;

import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.follow.FollowStatusEvent;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.user.login.AliPhoneAuthManager;
import com.gallavik.pin.module.user.userinfo.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * manages the user info of the session
 */
public class UserSession {
    private static volatile UserSession instance;
    private String sessionId;
    private User user;

    private UserSession() {
        // When no session is stored, the id defaults to "", so isLoggedIn is false.
        sessionId = SpUtils.getString(AppContext.getContext(), "key_session_id", "");
        String json = SpUtils.getString(AppContext.getContext(), "KEY_USER", "{}");
        // The "{}" default parses to a User with default fields, so user is a non-null object even
        // on a fresh install.
        user = GsonListStore.gson.fromJson(json, User.class);
        AppLogger.info("user = %s", user);
        // Registering here means the singleton starts receiving FollowStatusEvent as soon as it is
        // built.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowStatusEvent followStatusEvent) {
        if (followStatusEvent != null) {
            if (followStatusEvent.status == 3) {
                User currentUser = user;
            }
        }
    }

    public static UserSession getInstance() {
        if (instance == null) {
            synchronized (UserSession.class) {
                if (instance == null) {
                    instance = new UserSession();
                }
            }
        }
        return instance;
    }

    /**
     * cache the user info and save to sp
     */

    public void setUser(@NonNull final User user) {
        // A null user is ignored, leaving the current session untouched.
        if (user == null) {
            return;
        }
        this.user = user;
        // The session id is taken from the new user. If the user carries an empty session,
        // isLoggedIn turns false until one is set.
        this.sessionId = user.session;
        EventBus.getDefault().post(new LoginEvent());
        // Memory state and the LoginEvent take effect at once, while saving to Messenger and
        // SharedPreferences goes through IPCUtil.execute.
        IPCUtil.execute(AppContext.getContext(), new Runnable() {
            @Override
            public void run() {
                saveUser(user);
            }
        });
    }

    private static void saveUser(User user) {
        Messenger.getInstance().setUser(user);
        final String json = GsonListStore.gson.toJson(user, User.class);
        SpUtils.putString(AppContext.getContext(), "KEY_USER", json);
        // An empty session is not written, so the previously stored session id stays on disk.
        if (!TextUtils.isEmpty(user.session)) {
            SpUtils.putString(AppContext.getContext(), "key_session_id", user.session);
        }
    }

    public long getUserId() {
        // Returns 0 when no user is held, the value the checks below treat as no user.
        return user == null ? 0 : user.userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }

    public boolean isCurrentUser(long userId) {
        // The id 0 never matches, so isCurrentUser(0) is false even when no user is held.
        return userId != 0 && userId == getUserId();
    }

    public boolean isSameUser(User user) {
        // A null user maps to 0, so it is never the same user.
        return isCurrentUser(user == null ? 0 : user.userId);
    }


    public void updateUser(User user) {
        if (user == null || !isSameUser(user)) {
            return;
        }
        // Mutates the incoming object so its saved JSON keeps the current session id, which a
        // fresh object may lack.
        user.session = sessionId;
        final String json = GsonListStore.gson.toJson(user, User.class);
        // Written directly here, unlike setUser, and Messenger is not updated.
        SpUtils.putString(AppContext.getContext(), "KEY_USER", json);
        this.user = user;
    }

    public void logout() {
        this.user = null;
        // Cleared at once, so isLoggedIn is false for callers before the stored data is removed.
        this.sessionId = "";
        EventBus.getDefault().post(new LogoutEvent());

        // Stored user and session keys are removed through IPCUtil, and phone-auth pre-login runs
        // afterwards.
        IPCUtil.execute(AppContext.getContext(), () -> clearUserData());

        clearMessenger();

        NotificationManager notificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification the app is showing, so none from the old account remain.
        notificationManager.cancelAll();
    }

    private static void clearUserData() {
        SpUtils.remove(AppContext.getContext(), "KEY_USER");
        SpUtils.remove(AppContext.getContext(), "key_session_id");
        AliPhoneAuthManager.getInstance().checkEnvAndPreLogin();
    }

    public void clearMessenger() {
        // The disconnect goes through IPCUtil.execute, like the other Messenger updates in this
        // class.
        IPCUtil.execute(AppContext.getContext(), () -> disconnectMessenger());
    }

    private static void disconnectMessenger() {
        Messenger.getInstance().disconnect();
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getSessionId());
    }

}
