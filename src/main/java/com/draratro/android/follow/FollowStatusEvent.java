/*
 * Event announcing a change in a user's follow status; both subscribers in this code act only when
 * status is 3.
 */
package com.draratro.android.follow;

public class FollowStatusEvent {

    public long userId;
    public int status;
    public int type;

    public FollowStatusEvent(long userId, int status, int type) {
        this.userId = userId;
        this.status = status;
        this.type = type;
    }

}
