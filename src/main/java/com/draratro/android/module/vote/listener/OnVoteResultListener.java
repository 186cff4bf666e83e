/*
 * Callback for a vote attempt: the updated vote on success, or a failure without detail.
 */
package com.draratro.android.module.vote.listener;

import com.draratro.android.module.vote.pojo.VoteInfo;

/**
 * 投票结果回调
 */
public interface OnVoteResultListener {

    void onSuccess(VoteInfo voteInfo);

    void onFailure();
}
