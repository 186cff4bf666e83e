/*
 * Keeps a list of recently used hashtags as a JSON array in shared preferences under
 * key_recent_used_tag_list, and creates new tags on the server. Reads and clears run inside
 * Observable.create on an io thread, with results delivered on the main thread. addRecentTag
 * chains onto getRecentTags and does its update in flatMap after results have moved to the main
 * thread, so updates run one at a time there. The stored list is kept newest first, with no
 * repeated ids and at most ten entries.
 */
package com.draratro.android.edit.tag;

import android.annotation.SuppressLint;
import android.util.Log;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态/文章话题标签数据模型
 */
public class RecentTagRepository {

    private Gson gson;


    public RecentTagRepository() {
        gson = new Gson();
    }

    // 获取最近使用过的话题标签
    public Observable<List<HashTagInfo>> getRecentTags() {
        return Observable.create(
                new ObservableOnSubscribe<List<HashTagInfo>>() {
                    @Override
                    public void subscribe(
                            ObservableEmitter<List<HashTagInfo>> e)
                            throws Exception {
                        loadRecentTags(e);
                    }
                })
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the whole stored list once and completes; a Gson failure on bad JSON is thrown from
     * subscribe and reaches the subscriber as an error.
     */
    private void loadRecentTags(ObservableEmitter<List<HashTagInfo>> subscriber)
            throws Exception {
        subscriber.onNext(readRecentTags());
        subscriber.onComplete();
    }

    /**
     * The "[]" default turns a missing key into an empty list; stored JSON of null would give
     * null, which addRecentTag checks for.
     */
    private List<HashTagInfo> readRecentTags() {
        String recentTagJson = SpUtils.getString(AppContext.getContext(),
                                                  "key_recent_used_tag_list",
                                                  "[]");
        return gson.fromJson(recentTagJson, new TypeToken<List<HashTagInfo>>() {
        }.getType());
    }

    public Observable<Boolean> clearRecentTags() {
        return Observable.create(
                new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> e)
                            throws Exception {
                        clearRecentTagList(e);
                    }
                })
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread());
    }

    private static void clearRecentTagList(ObservableEmitter<Boolean> subscriber)
            throws Exception {
        // Writes an empty array rather than removing the key, so readRecentTags keeps getting a
        // list; true is emitted once written.
        SpUtils.putString(AppContext.getContext(), "key_recent_used_tag_list", "[]");

        subscriber.onNext(true);
        subscriber.onComplete();
    }


    /**
     * Only creates the tag on the server and emits it after unwrapData; it is not added to the
     * recent list, which needs a separate addRecentTag call.
     */
    public Observable<HashTagInfo> createTag(String tagName) {
        return ApiManager.getInstance()
                         .getApiService()
                         .createTag(tagName)
                         .compose(RxSchedulers.unwrapData())
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * CheckResult is suppressed because the subscription is fire-and-forget: no Disposable is kept
     * and the caller gets no result. A null tag is ignored.
     */
    @SuppressLint("CheckResult")
    public void addRecentTag(final HashTagInfo recentTag) {
        if (recentTag == null) {
            return;
        }

        getRecentTags()
                .flatMap(new Function<List<HashTagInfo>, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(List<HashTagInfo> storedRecentTags)
                            throws Exception {
                        // Read the stored list again here, on the main thread, so each add
                        // starts from the list written by the previous add.
                        storedRecentTags = readRecentTags();
                        if (storedRecentTags == null) {
                            storedRecentTags = new ArrayList<>();
                        }
                        //如果这个话题已经存在了，将它删除
                        int index = -1;
                        // Matches by id, not by object, so a tag picked again moves to the front
                        // instead of appearing twice.
                        if (!CollectionUtil.isEmpty(storedRecentTags)) {
                            for (int i = 0; i < storedRecentTags.size(); i++) {
                                if (storedRecentTags.get(i).id == recentTag.id) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index != -1) {
                            storedRecentTags.remove(index);
                        }
                        // 将最新找到的话题加入到列表
                        storedRecentTags.add(0, recentTag);
                        // Trims from the tail to ten entries: with ten stored tags A to J and a
                        // new K, the list becomes K, A to I, and J is dropped. Adding an existing
                        // C to A, B, C gives C, A, B.
                        while (storedRecentTags.size() > 10) {
                            storedRecentTags.remove(storedRecentTags.size() - 1);
                        }
                        // 保存到本地
                        SpUtils.putString(
                                AppContext.getContext(), "key_recent_used_tag_list", gson.toJson(storedRecentTags));

                        // The value is always true; a failure in the read or write above reaches
                        // logAddFailure instead.
                        return Observable.just(true);
                    }
                })
                .subscribe(
                        new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                logAddSuccess(recentTag, aBoolean);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logAddFailure(throwable);
                            }
                        });
    }


    /**
     * Logs the tag name at debug level; the boolean is not used.
     */
    private static void logAddSuccess(HashTagInfo hashTagInfo, Boolean aBoolean)
            throws Exception {
        AppLogger.debug(
                "Add recent used tag success: " + hashTagInfo.name);
    }

    private static void logAddFailure(Throwable throwable) throws Exception {
        AppLogger.debug(
                "Add recent used tag failure: " + Log.getStackTraceString(
                        throwable));
    }

}
