package com.weltezo.android.manager.event;

/**
 * Posted on EventBus when a user has logged in.
 */
public class LoginEvent {
}
