package com.draratro.android.module.vote.model;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.module.vote.pojo.VoteInfo;

import io.reactivex.Observable;

/**
 * 投票数据: the vote's detail and casting a vote.
 */
public class VoteRepository {

    /**
     * The raw response; the caller picks its threads and unwraps it.
     */
    public Observable<Response<VoteInfo>> fetchVoteInfo(long voteId) {
        return ApiManager.getInstance().getApiService().getVote(voteId);
    }

    /**
     * 投票, the updated vote arrives on the main thread.
     */
    public Observable<VoteInfo> vote(long voteId, long optionId) {
        return ApiManager.getInstance().getApiService()
                .voting(voteId, optionId)
                .compose(RxSchedulers.applySchedulers());
    }
}
