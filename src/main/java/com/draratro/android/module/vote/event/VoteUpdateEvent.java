package com.draratro.android.module.vote.event;

import com.draratro.android.module.vote.pojo.VoteInfo;

/**
 * Posted after a vote was cast, with the vote as the server returned it.
 */
public class VoteUpdateEvent {

    public long voteId;

    public VoteInfo voteInfo;

    public VoteUpdateEvent(long voteId, VoteInfo voteInfo) {
        this.voteId = voteId;
        this.voteInfo = voteInfo;
    }
}
