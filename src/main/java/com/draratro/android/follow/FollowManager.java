/*
 * Process-wide singleton that sends follow and unfollow requests and tracks, per type, which
 * target users have a request in flight. follow() marks the target as pending before calling the
 * API, and the mark is cleared on a response, an error or disposal. isFollowing() reads those
 * marks, so it is true only while a request is outstanding.
 */
package com.draratro.android.follow;

import com.draratro.android.http.ApiManager;
import com.draratro.android.http.Response;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 单例类，负责用户关注
 */
public class FollowManager {

    private FollowManager() {
    }

    private static class SingletonHolder {
        private static FollowManager instance = new FollowManager();
    }

    public static FollowManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Per-type sets of target ids with a request in flight; a type's set is created on the first
     * follow() for that type.
     */
    private Map<Integer, Set<Long>> followingIdsByType = new ConcurrentHashMap<>();

    public boolean isFollowing(long userId, int type) {
        Set<Long> ids = followingIdsByType.get(type);
        return ids != null && ids.contains(userId);
    }

    private void removePending(int type, long userId, Response<Integer> response) throws Exception {
        followingIdsByType.get(type).remove(userId);
    }

    private void removePending(int type, long userId, Throwable throwable) throws Exception {
        followingIdsByType.get(type).remove(userId);
    }

    public Observable<Response<Integer>> follow(boolean follow, long targetUserId, int type) {
        // The set must exist before subscribing, because the removal callbacks fetch it with get()
        // and use it without a null check.
        Set<Long> ids = followingIdsByType.get(type);
        if (ids == null) {
            ids = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
            followingIdsByType.put(type, ids);
        }

        ids.add(targetUserId);
        // Sends 1 to follow and -1 to unfollow; the request runs on the io scheduler and results
        // arrive on the main thread.
        return ApiManager.getInstance().getApiService().follow((int) targetUserId, type, follow ? 1 : -1)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(response -> removePending(type, targetUserId, response))
                .doOnError(throwable -> removePending(type, targetUserId, throwable))
                .doOnDispose(() -> followingIdsByType.get(type).remove(targetUserId));
    }

    /**
     * Shorthand that uses type 3.
     */
    public Observable<Response<Integer>> follow(boolean follow, long targetUserId) {
        return follow(follow, targetUserId, 3);
    }

}
