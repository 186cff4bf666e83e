/*
 * Server answer telling whether the current user has blocked the other side.
 */
package com.weltezo.android.message.pojo;

/**
 * 是否已把对方拉黑
 */
public class CheckUserBlacklist {
    public boolean blacklisted;
}
