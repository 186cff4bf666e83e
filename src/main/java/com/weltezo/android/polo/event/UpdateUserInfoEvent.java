package com.weltezo.android.polo.event;

/**
 * Posted on EventBus after the user's profile (nickname, bio, avatar) was changed.
 */
public class UpdateUserInfoEvent {
}
