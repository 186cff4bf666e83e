package com.weltezo.android.manager.event;

/**
 * Posted on EventBus when the user has logged out (or the session was dropped).
 */
public class LogoutEvent {
}
