package com.melbelio.easylib.functions;

/**
 * Work that waits for a login and then learns whether the login succeeded.
 */
public interface DelayedAction {
    void run(boolean loginSucceed);
}
