package com.weltezo.android.util;

import android.content.Context;

import com.melbelio.easylib.functions.Action;
import com.melbelio.easylib.functions.DelayedAction;
import com.weltezo.android.manager.UserSession;

/**
 * Runs an action behind the login screen.
 * <p>
 * When the user is logged in, the callback runs at once and null is returned. Otherwise the login
 * screen (LoginActivity) is opened and an {@link Action} is returned; the caller keeps it (e.g.
 * setDelayAction) and runs it when its page shows again, and the callback runs then only if the
 * login went through.
 */
public class LoginHelper {

    /**
     * Hands a job to whoever can open the login screen first, e.g. a fragment that stores the
     * returned action with setDelayAction.
     */
    public interface LoginHandler {
        void login(Runnable action);
    }

    public static Action runAfterLogin(Context context, DelayedAction callback) {
        if (UserSession.getInstance().isLoggedIn()) {
            if (callback != null) {
                callback.run(true);
            }
            return null;
        }
        return startLogin(context, loggedIn -> {
            if (loggedIn && callback != null) {
                callback.run(true);
            }
        });
    }

    public static Action checkLogin(Context context, DelayedAction callback) {
        return runAfterLogin(context, callback);
    }

    public static Action loginThen(Context context, DelayedAction callback) {
        return runAfterLogin(context, callback);
    }

    /**
     * Opens the login screen whatever the current state. The returned action reports to the
     * callback whether a user is logged in by the time it runs.
     */
    public static Action startLogin(Context context, DelayedAction callback) {
        ActivityNavigator.startLoginActivity(context);
        return () -> {
            if (callback != null) {
                callback.run(UserSession.getInstance().isLoggedIn());
            }
        };
    }
}
