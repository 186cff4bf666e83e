/*
 * Tracks and drives the publishing of article drafts: moment drafts (bizType 7) and audio drafts
 * (bizType 13). publish() creates or reuses an ArticlePublishInfo keyed by draft id and hands it
 * to an ArticlePublisher, whose callbacks return here to log stats, save the info as JSON and
 * notify listeners. Listeners come from a map in which one reserved key holds global listeners
 * that get every draft's events; some callbacks also post a PublishArticleEvent on EventBus. On
 * login the saved id list and info files for that user are read back, finished entries are deleted
 * and the rest are published again; logout drops all in-memory state.
 */
package com.draratro.android.edit.draft;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.edit.listener.OnArticlePublishListener;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.MomentDraftInfo;
import com.draratro.android.edit.pojo.MomentInfo;
import com.draratro.android.edit.pojo.PublishArticleEvent;
import com.draratro.android.edit.publish.ArticlePublisher;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.AudioArticleInfo;
import com.draratro.android.publish.upload.FileUploader;
import com.draratro.android.stat.StatUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Lazily created singleton that also receives EventBus login and logout events; its maps are plain
 * HashMaps used without locking.
 */
public class ArticlePublishManager {

    /**
     * Set on the first getInstance() call and kept for the life of the process.
     */
    private static ArticlePublishManager instance;

    /**
     * Becomes true once the disk-load pipeline in loadPublishInfosFromDisk emits its list on the
     * main thread.
     */
    private boolean diskLoaded;

    /**
     * Listener-map key for global listeners. generateId only returns negative values, so a
     * generated id can never collide with this key.
     */
    private static final Long globalListenerKey = Long.MAX_VALUE;

    /**
     * Field initializers and the instance initializer block run before this body, so every map
     * already exists when EventBus can deliver the first login or logout event.
     */
    private ArticlePublishManager() {
        EventBus.getDefault().register(this);
    }

    /**
     * key : draftId, value : 该草稿的发布信息
     */
    private Map<Long, ArticlePublishInfo> mPublishArticleInfoMap;

    /**
     * Upload tasks by publish id; clear() cancels the task of each entry whose state is 2.
     */
    private Map<Long, FileUploader> mUploadTasks;

    /**
     * Infos restored from disk that still need publishing. loadPublishInfosFromDisk fills it and
     * continuePublishTasks drains and empties it.
     */
    private List<ArticlePublishInfo> mLeaveOverPublishInfoList = new ArrayList<>();

    private Gson mGson = new Gson();

    /**
     * Publish ids saved as a JSON array in SharedPreferences under a per-user key;
     * loadPublishInfosFromDisk uses it to find which info files to read back.
     */
    private List<Long> mPublishIdList;

    /**
     * 上传回调
     */
    private Map<Long, CopyOnWriteArrayList<OnArticlePublishListener>> mPublishListenerMap = new HashMap<>();

    /**
     * Creates the instance on first use with no synchronization, so it is expected to be called
     * from one thread.
     */
    public static ArticlePublishManager getInstance() {
        if (instance == null) {
            instance = new ArticlePublishManager();
        }
        return instance;
    }

    {
        // Instance initializer that creates the info map, the upload-task map and the id list
        // before the constructor registers with EventBus.
        mPublishArticleInfoMap = new HashMap<>();
        mUploadTasks = new HashMap<>();
        mPublishIdList = new ArrayList<>();
    }

    /**
     * Registers a listener under the reserved global key, so getListeners returns it for every
     * draft.
     */
    public boolean addGlobalListener(OnArticlePublishListener listener) {
        return addListener(globalListenerKey, listener);
    }

    /**
     * Returns false only when the key or the listener is null, and true otherwise, including when
     * the listener was already registered.
     */
    public boolean addListener(Long key, OnArticlePublishListener listener) {
        if (key == null || listener == null) {
            return false;
        }
        // A key seen for the first time gets a new list holding this one listener; a known key
        // appends to its list.
        if (mPublishListenerMap.containsKey(key)) {
            CopyOnWriteArrayList<OnArticlePublishListener> listeners = mPublishListenerMap.get(key);
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<>();
                listeners.add(listener);
            } else {
                // Keeps each listener at most once per key, so it is not called twice for the same
                // event through the same key.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        } else {
            CopyOnWriteArrayList<OnArticlePublishListener> list = new CopyOnWriteArrayList<>();
            list.add(listener);
            mPublishListenerMap.put(key, list);
        }

        return true;
    }

    public boolean removeGlobalListener(OnArticlePublishListener listener) {
        return removeListener(globalListenerKey, listener);
    }

    /**
     * Returns true whenever both arguments are non-null, whether or not a listener was actually
     * removed.
     */
    public boolean removeListener(Long key, OnArticlePublishListener listener) {
        if (key == null || listener == null) {
            return false;
        }
        if (mPublishListenerMap.containsKey(key)) {
            CopyOnWriteArrayList listeners = mPublishListenerMap.get(key);
            if (listeners != null && listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
        return true;
    }


    /**
     * 上传文章
     */
    public void publish(final BaseArticleDraftInfo draftInfo) {
        // A null draft is a programming error and throws instead of being reported through the
        // listeners.
        if (draftInfo == null) {
            throw new IllegalArgumentException("draftInfo is NULL");
        }
        // An invalid draft still gets an ArticlePublishInfo with state 7. It is saved and reported
        // as error 11 so listeners see the failure, but it is not put into the in-memory map.
        if (!draftInfo.isLegal()) {
            ArticlePublishInfo publishInfo = createPublishInfo(draftInfo);
            publishInfo.state = 7;
            saveInfoToDisk(publishInfo);
            notifyFailure(publishInfo, 11, "草稿数据为空或不合法");
            return;
        }
        ArticlePublishInfo info = null;
        // A draft that already has an info reuses it, which keeps its id and createTime across
        // retries; a draft that is currently publishing returns here, so no second publisher
        // starts.
        if (mPublishArticleInfoMap.containsKey(draftInfo.draftId)) {
            info = mPublishArticleInfoMap.get(draftInfo.draftId);
            if (info == null || info.isPublishing()) {
                return;
            }
        }

        if (info == null) {
            info = createPublishInfo(draftInfo);
        }
        // Storing and saving the info before start() means the map and the file exist before any
        // publisher callback can run.
        mPublishArticleInfoMap.put(draftInfo.draftId, info);
        saveInfoToDisk(info);
        final ArticlePublishInfo publishInfo = info;
        // The publisher is given the publish id as a string along with the info and the draft;
        // every callback below runs through this anonymous listener.
        final ArticlePublisher publisher = new ArticlePublisher(publishInfo.id + "", info, draftInfo);
        publisher.setListener(new OnArticlePublishListener() {
            @Override
            public void onSuccess(ArticlePublishInfo articlePublishInfo, Object o) {
                handleSuccess(articlePublishInfo, (BaseArticleInfo) o);
            }

            @Override
            public void onStart(ArticlePublishInfo articlePublishInfo) {
                // State 9 is set before listeners and EventBus subscribers see the start, so they
                // read the updated state.
                articlePublishInfo.state = 9;
                notifyStart(articlePublishInfo);
                // The id list in memory gets the id here, but it is only written to
                // SharedPreferences on the next saveInfoToDisk, for example from onStateChange.
                if (!mPublishIdList.contains(articlePublishInfo.id)) {
                    mPublishIdList.add(articlePublishInfo.id);
                }

            }

            @Override
            public void onFailure(ArticlePublishInfo articlePublishInfo, int errorCode, String errorMessage) {
                // The draft is fetched again by draftId for the stat payload; a missing draft
                // skips the stats but still notifies the failure.
                BaseArticleDraftInfo draft = DraftManager.getInstance().getDraft(articlePublishInfo.draftId);
                if (draft != null && draft.bizType == 7) {
                    if (draft instanceof MomentDraftInfo) {
                        StatUtil.errorEvent("post_preview", "publish_err")
                                .putNumber("publish_err_code", errorCode)
                                .putValue("publish_err_msg", errorMessage)
                                .putValue("publish_content", ((MomentDraftInfo) draft).data.content + "_" + ((MomentDraftInfo) draft).data.coverURLList)
                                .report();
                    }
                } else if (draft != null && draft.bizType == 13) {
                    // Audio drafts report their title as the content; the cast assumes every
                    // bizType 13 draft is an AudioArticleDraftInfo.
                    StatUtil.errorEvent("audio_edit", "publish_err")
                            .putNumber("publish_err_code", errorCode)
                            .putValue("publish_err_msg", errorMessage)
                            .putValue("publish_content", ((AudioArticleDraftInfo) draft).data.title).report();
                }
                notifyFailure(articlePublishInfo, errorCode, errorMessage);
            }

            // Helper called from onSuccess, not an interface override. It branches on the captured
            // draftInfo's bizType, not on a freshly loaded draft, then notifies.
            public void handleSuccess(final ArticlePublishInfo articlePublishInfo, final BaseArticleInfo articleInfo) {
                //打点
                if (draftInfo.bizType == 7) {
                    // A moment result reports theme and sticker ids from the stored draft, using 0
                    // when no theme is selected; any other bizType 7 result reports its title and
                    // post id.
                    if (articleInfo instanceof MomentInfo) {
                        final BaseArticleDraftInfo draft = DraftManager.getInstance().getDraft(articlePublishInfo.draftId);
                        if (draft instanceof MomentDraftInfo) {
                            StatUtil.successEvent("post_preview", "publish_suc")
                                    .putNumber("theme_id", ((MomentDraftInfo) draft).data.selectedTheme == null ? 0L : ((MomentDraftInfo) draft).data.selectedTheme.themeId)
                                    .putValue("sticker_id", ((MomentDraftInfo) draft).data.stickerIds).report();
                        }
                    } else {
                        StatUtil.successEvent("post_edit", "publish_suc").putValue("title", articleInfo.title)
                                .putNumber("post_id", articleInfo.id)
                                .report();
                    }
                } else if (draftInfo.bizType == 13) {
                    StatUtil.successEvent("audio_edit", "publish_suc").putValue("title", articleInfo.title)
                            .putNumber("post_id", articleInfo.id)
                            .report();
                }

                AppLogger.debug("publish success: %d", articlePublishInfo.id);
                notifySuccess(articlePublishInfo, articleInfo);

            }

            @Override
            public void onCancel(ArticlePublishInfo articlePublishInfo) {
                notifyCancel(articlePublishInfo);
            }

            @Override
            public void onProgress(ArticlePublishInfo articlePublishInfo) {
                notifyProgress(articlePublishInfo);
            }

            @Override
            public void onStateChange(ArticlePublishInfo articlePublishInfo) {
                // Saves before notifying, so a listener that reads the file sees the new state.
                saveInfoToDisk(articlePublishInfo);
                notifyStateChange(articlePublishInfo);
            }

            @Override
            public void onDelete(ArticlePublishInfo articlePublishInfo) {
                notifyDelete(articlePublishInfo);
            }
        });
        publisher.start();
    }

    @NotNull
    private ArticlePublishInfo createPublishInfo(@NonNull BaseArticleDraftInfo draftInfo) {
        // Sets createTime to the current time when the info is first made, and copies bizType and
        // the anonymous flag from the draft; draftInfo.data must be non-null.
        ArticlePublishInfo articlePublishInfo = new ArticlePublishInfo(draftInfo.draftId);
        articlePublishInfo.createTime = System.currentTimeMillis();
        articlePublishInfo.bizType = draftInfo.bizType;
        articlePublishInfo.isAnonymous = draftInfo.data.isAnonymous;
        return articlePublishInfo;
    }

    /**
     * Listeners are called synchronously. The EventBus event follows 1000 ms later on the main
     * handler and is built from the draft as it is at that moment.
     */
    private void notifyFailure(ArticlePublishInfo publishInfo, int errorCode, String errorMessage) {
        final CopyOnWriteArrayList<OnArticlePublishListener> listeners = getListeners(publishInfo.draftId);
        if (!CollectionUtil.isEmpty((Collection) listeners)) {
            for (OnArticlePublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.onFailure(publishInfo, errorCode, errorMessage);
            }
        }
        AppContext.getMainHandler().postDelayed(() -> postPublishEvent(publishInfo), 1000L);
    }

    private void postPublishEvent(ArticlePublishInfo publishInfo) {
        // The article in the event is a local preview from buildArticleInfo and can be null when
        // the draft is gone or its bizType is not 7 or 13.
        EventBus.getDefault().post(new PublishArticleEvent(publishInfo.id, publishInfo, buildArticleInfo(publishInfo)));
    }

    private void notifyStart(ArticlePublishInfo articlePublishInfo) {
        final CopyOnWriteArrayList<OnArticlePublishListener> publishListeners = getListeners(articlePublishInfo.draftId);
        if (!CollectionUtil.isEmpty((Collection) publishListeners)) {
            for (OnArticlePublishListener listener : publishListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onStart(articlePublishInfo);
            }
        }
        // The start event is posted immediately, then the draft's last-edit record is cleared
        // through DraftManager.
        EventBus.getDefault().post(new PublishArticleEvent(articlePublishInfo.id, articlePublishInfo, buildArticleInfo(articlePublishInfo)));
        final DraftManager draftManager = DraftManager.getInstance();
        draftManager.clearLastEdit(articlePublishInfo.draftId);

    }


    private void notifyCancel(ArticlePublishInfo articlePublishInfo) {
        final CopyOnWriteArrayList<OnArticlePublishListener> publishListeners = getListeners(articlePublishInfo.draftId);
        if (!CollectionUtil.isEmpty((Collection) publishListeners)) {
            for (OnArticlePublishListener listener : publishListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onCancel(articlePublishInfo);
            }
        }
    }

    private void notifyProgress(ArticlePublishInfo articlePublishInfo) {
        final CopyOnWriteArrayList<OnArticlePublishListener> listeners = getListeners(articlePublishInfo.draftId);
        if (!CollectionUtil.isEmpty((Collection) listeners)) {
            for (OnArticlePublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.onProgress(articlePublishInfo);
            }
        }
        // Each progress callback posts a fresh event, so subscribers get one event per progress
        // step, each with a newly built preview article.
        EventBus.getDefault().post(new PublishArticleEvent(articlePublishInfo.id, articlePublishInfo, buildArticleInfo(articlePublishInfo)));
    }

    /**
     * State changes and deletes (next method) reach only registered listeners; neither posts an
     * EventBus event.
     */
    private void notifyStateChange(ArticlePublishInfo articlePublishInfo) {
        final CopyOnWriteArrayList<OnArticlePublishListener> listeners = getListeners(articlePublishInfo.draftId);
        if (!CollectionUtil.isEmpty((Collection) listeners)) {
            for (OnArticlePublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.onStateChange(articlePublishInfo);
            }
        }
    }

    private void notifyDelete(ArticlePublishInfo articlePublishInfo) {
        final CopyOnWriteArrayList<OnArticlePublishListener> listeners = getListeners(articlePublishInfo.draftId);
        if (!CollectionUtil.isEmpty((Collection) listeners)) {
            for (OnArticlePublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.onDelete(articlePublishInfo);
            }
        }
    }

    private void notifySuccess(ArticlePublishInfo articlePublishInfo, BaseArticleInfo articleInfo) {
        // Copies the draft's selected theme into the returned MomentInfo before any listener or
        // subscriber sees it.
        if (articleInfo instanceof MomentInfo) {
            BaseArticleDraftInfo draft = DraftManager.getInstance().getDraft(articlePublishInfo.draftId);
            if (draft instanceof MomentDraftInfo) {
                ((MomentInfo) articleInfo).selectedTheme = ((MomentDraftInfo) draft).data.selectedTheme;
            }
        }
        final CopyOnWriteArrayList<OnArticlePublishListener> listeners = getListeners(articlePublishInfo.draftId);
        if (!CollectionUtil.isEmpty((Collection) listeners)) {
            for (OnArticlePublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.onSuccess(articlePublishInfo, articleInfo);
            }
        }
        // Unlike the start and progress events, the delayed success event carries the article
        // returned by the publisher rather than a locally built preview.
        AppContext.getMainHandler().postDelayed(() -> postSuccessEvent(articlePublishInfo, articleInfo), 1000L);
    }

    private static void postSuccessEvent(ArticlePublishInfo articlePublishInfo, BaseArticleInfo articleInfo) {
        EventBus.getDefault().post(new PublishArticleEvent(articlePublishInfo.id, articlePublishInfo, articleInfo));
    }

    /**
     * Builds the SharedPreferences key for the id list; for example a logged-in user with id 42
     * gives "publish_id_list_42", and a logged-out session uses "publish_id_list_temp".
     */
    private String getPublishIdListKey() {
        String key = "publish_id_list";
        if (UserSession.getInstance().isLoggedIn()) {
            key += "_" + UserSession.getInstance().getUser().userId;
        } else {
            key += "_temp";
        }
        return key;
    }

    /**
     * 持久化发布信息
     */
    private void saveInfoToDisk(final ArticlePublishInfo articlePublishInfo) {
        // The id list is written on the calling thread; only the info file write below moves to
        // the io scheduler.
        SpUtils.putString(AppContext.getContext(), getPublishIdListKey(), mGson.toJson(mPublishIdList));
        // The JSON write runs on an io thread and the result or error is logged on the main
        // thread; nothing waits for it, so callers go on before the file is written.
        Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        ArticlePublishManager.this.writeInfoToFile(articlePublishInfo, emitter);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        logSaveResult(articlePublishInfo, success);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logError(throwable);
                    }
                });
    }

    private void writeInfoToFile(ArticlePublishInfo articlePublishInfo, ObservableEmitter<Boolean> emitter) throws Exception {
        // Each info is stored in its own file, found by publish id through DraftFileManager; a
        // null file is reported as an error and nothing is written.
        File articleUploadFile = DraftFileManager.getInstance().getArticleUploadFile(articlePublishInfo.id);
        if (articleUploadFile == null) {
            emitter.onError(new RuntimeException("ArticleUploadFile no found"));
            return;
        }
        boolean success = FileUtils.writeFile(articleUploadFile.getPath(), mGson.toJson(articlePublishInfo), false);
        emitter.onNext(success);
        emitter.onComplete();
    }

    private static void logError(Throwable throwable) throws Exception {
        AppLogger.error(Log.getStackTraceString(throwable));
    }

    private static void logSaveResult(ArticlePublishInfo articlePublishInfo, Boolean success) throws Exception {
        if (success) {
            AppLogger.info("Save article upload info to file success");
        } else {
            AppLogger.error("Save article upload info to file failure, id: " + articlePublishInfo.id);
        }
    }

    /**
     * Returns null both when the saved list is an empty string and when it parses to an empty
     * list; callers must check for null. Otherwise the returned Observable is cold and does no
     * disk work until subscribed.
     */
    public Observable<List<ArticlePublishInfo>> loadPublishInfosFromDisk() {
        String json = SpUtils.getString(AppContext.getContext(), getPublishIdListKey(), "[]");
        // The default "[]" covers a missing key, so this branch is reached only when an empty
        // string is stored.
        if (TextUtils.isEmpty(json)) {
            mPublishIdList = new ArrayList<>();
            AppLogger.debug("publish id list is empty, return");
            return null;
        } else {
            try {
                // Unparseable JSON resets the id list to empty, which then clears the user's cache
                // below as if nothing had been saved.
                mPublishIdList = mGson.fromJson(json, new TypeToken<List<Long>>() {
                }.getType());
            } catch (Exception e) {
                mPublishIdList = new ArrayList<>();
            }
        }
        // With no saved ids, all cached article files for the user are removed and the method
        // falls through to return null.
        if (mPublishIdList.isEmpty()) {
            AppLogger.debug("publish list is empty, clear all article cache files");
            DraftFileManager.getInstance().clearUserCache();
        } else {
            ArticlePublishManager manager = this;
            // Iterates a copy of the id list, because removePublishInfo, posted from the filter,
            // removes entries from the real list while this runs.
            return Observable
                    .fromIterable(new ArrayList<>(mPublishIdList))
                    .filter(new Predicate<Long>() {
                        @Override
                        public boolean test(Long id) throws Exception {
                            // A missing or empty info file means that publish cannot be resumed.
                            // Its cleanup is posted to the main handler because this filter runs
                            // on an io thread, and the id is dropped from the stream.
                            File articleUploadFile = DraftFileManager.getInstance().getArticleUploadFile(id);
                            if (articleUploadFile != null && articleUploadFile.exists()) {
                                String fileString = FileUtils.readFile(articleUploadFile);
                                if (TextUtils.isEmpty(fileString)) {
                                    AppContext.getMainHandler().post(() -> removePublishInfo(id));
                                    return false;
                                }
                                return true;
                            } else {
                                AppContext.getMainHandler().post(() -> removePublishInfo(id));
                                return false;
                            }
                        }
                    })
                    .map(id -> manager.readPublishInfo(id))
                    .toList()
                    .map(new Function<List<Object>, List<ArticlePublishInfo>>() {
                        @Override
                        public List<ArticlePublishInfo> apply(List<Object> objects) throws Exception {
                            // readPublishInfo returns Observable.empty() as a marker when parsing
                            // fails. Keeping only ArticlePublishInfo instances drops those
                            // markers, so the list holds only parsed infos.
                            List<ArticlePublishInfo> infos = new ArrayList<>();
                            for (Object info : objects) {
                                if (info instanceof ArticlePublishInfo) {
                                    infos.add((ArticlePublishInfo) info);
                                }
                            }
                            return infos;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .toObservable()
                    .doOnNext(new Consumer<List<ArticlePublishInfo>>() {
                        @Override
                        public void accept(List<ArticlePublishInfo> articlePublishInfos) throws Exception {
                            AppLogger.debug("load publish info from disk success");
                            // Runs on the main thread after observeOn, so it can touch the
                            // manager's lists and maps directly.
                            diskLoaded = true;
                            if (articlePublishInfos == null || articlePublishInfos.isEmpty()) {
                                AppLogger.debug("load publish info from disk success, but articlePublishInfos is null or empty");
                                DraftFileManager.getInstance().clearUserCache();
                                return;
                            }
                            List<ArticlePublishInfo> toDeleteList = new ArrayList<>();

                            for (ArticlePublishInfo publishInfo : articlePublishInfos) {
                                // State 6 marks an earlier publish that already succeeded; its
                                // draft and files are removed rather than published again.
                                if (publishInfo.state == 6) {
                                    //如果之前已经成功则从草稿箱中删除
                                    AppLogger.debug("publish finish, delete: " + publishInfo.draftId);
                                    toDeleteList.add(publishInfo);
                                    removePublishInfo(publishInfo.draftId);
                                }
                            }
                            // Removes finished entries from the same list that goes downstream, so
                            // restorePublishTasks only sees infos still to be resumed.
                            articlePublishInfos.removeAll(toDeleteList);
                            // Adds to the leftover list instead of replacing it;
                            // continuePublishTasks clears it after use.
                            mLeaveOverPublishInfoList.addAll(articlePublishInfos);
                        }
                    });

        }
        return null;
    }

    /**
     * Returns Object so that a parse failure can return a non-null marker instead of throwing; the
     * next step keeps only real infos.
     */
    private Object readPublishInfo(Long id) throws Exception {
        ArticlePublishInfo info = null;
        String fileString = FileUtils.readFile(DraftFileManager.getInstance().getArticleUploadFile(id));
        try {
            info = mGson.fromJson(fileString, ArticlePublishInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.empty();
        }
        return info;
    }

    /**
     * Removes one entry everywhere: the saved id list, the info, upload-task and listener maps
     * (dropping that draft's own listeners), the draft folder on disk and the draft record. A null
     * id does nothing.
     */
    private void removePublishInfo(Long draftId) {
        if (draftId == null) {
            return;
        }
        if (mPublishIdList != null && mPublishIdList.contains(draftId)) {
            mPublishIdList.remove(draftId);
            SpUtils.putString(AppContext.getContext(), getPublishIdListKey(), mGson.toJson(mPublishIdList));
        }
        mPublishArticleInfoMap.remove(draftId);
        mUploadTasks.remove(draftId);
        mPublishListenerMap.remove(draftId);
        // The folder is deleted only when DraftFileManager finds one for this id.
        final File userDraftDir = DraftFileManager.getInstance().getUserDraftDir(draftId);
        if (userDraftDir != null) {
            FileUtils.deleteFile(userDraftDir);
        }
        final DraftManager draftManager = DraftManager.getInstance();
        draftManager.deleteDraft(draftId);
    }

    /**
     * Publishes each leftover info whose draft still exists. Entries with a null info or a missing
     * draft are skipped and dropped, because the whole list is cleared at the end.
     */
    public void continuePublishTasks() {
        AppLogger.debug("continuePublishTaskInDisk");
        if (mLeaveOverPublishInfoList.isEmpty()) {
            AppLogger.debug("continuePublishTaskInDisk, leaveOverPublishInfoList is null");
            return;
        }
        for (ArticlePublishInfo articlePublishInfo : mLeaveOverPublishInfoList) {
            if (articlePublishInfo == null) {
                AppLogger.debug("continuePublishTaskInDisk articlePublishInfo is null, continue");
                continue;
            }
            DraftManager manager = DraftManager.getInstance();
            // Looks up the draft by the info's publish id, not its draftId field.
            BaseArticleDraftInfo draftInfo = manager.getDraft(articlePublishInfo.id);
            if (draftInfo == null) {
                AppLogger.debug("continuePublishTaskInDisk draftInfo is null: %d ,continue", articlePublishInfo.id);
                continue;
            }
            AppLogger.debug("continuePublishTaskInDisk, publish: %d", articlePublishInfo.id);
            publish(draftInfo);
        }
        // Clearing after the loop means each restored info is resumed at most once per load.
        mLeaveOverPublishInfoList.clear();
    }

    /**
     * Returns null when no listener has been registered at all; callers check with
     * CollectionUtil.isEmpty before iterating.
     */
    private CopyOnWriteArrayList<OnArticlePublishListener> getListeners(Long id) {
        if (mPublishListenerMap.isEmpty()) {
            return null;
        }
        // Builds a new list each time, so listeners added or removed during dispatch do not affect
        // the loop that is running. Global listeners come first, then the draft's own.
        CopyOnWriteArrayList<OnArticlePublishListener> list = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<OnArticlePublishListener> globalListeners = mPublishListenerMap.get(globalListenerKey);
        if (globalListeners != null && !globalListeners.isEmpty()) {
            list.addAll(globalListeners);
        }
        // An id equal to the global key is not added a second time; a listener registered under
        // both keys is still called twice.
        if (id != null && !globalListenerKey.equals(id) && mPublishListenerMap.containsKey(id)) {
            CopyOnWriteArrayList<OnArticlePublishListener> listeners = mPublishListenerMap.get(id);
            if (listeners != null && !listeners.isEmpty()) {
                list.addAll(listeners);
            }
        }
        return list;
    }

    /**
     * Builds a local preview of the article from its stored draft: a MomentInfo for bizType 7, an
     * AudioDetail for bizType 13, and null for any other type or a missing draft.
     */
    public BaseArticleInfo buildArticleInfo(ArticlePublishInfo articlePublishInfo) {
        if (articlePublishInfo == null) {
            return null;
        }
        BaseArticleDraftInfo draftInfo = DraftManager.getInstance().getDraft(articlePublishInfo.draftId);
        if (draftInfo != null && draftInfo.data != null) {
            // The casts below assume a bizType 7 draft is a MomentDraftInfo.
            if (draftInfo.bizType == 7) {
                MomentInfo momentInfo = new MomentInfo();
                momentInfo.id = articlePublishInfo.id;
                momentInfo.title = draftInfo.data.title;
                momentInfo.createTime = articlePublishInfo.createTime;
                momentInfo.tagList = draftInfo.data.tags;
                momentInfo.userInfo = UserSession.getInstance().getUser();
                momentInfo.content = ((MomentDraftInfo) draftInfo).data.content;
                momentInfo.coverURLList = ((MomentDraftInfo) draftInfo).data.coverURLList;
                if (momentInfo.decorateInfo == null) {
                    momentInfo.decorateInfo = new HashMap<>();
                }
                // The draft's own decoration JSON is stored under "draftDecorateInfo" and the
                // shared "key_decorate" preference under "allDecorateInfo"; each is added only
                // when its string is non-empty and parses to a non-null map.
                if (!TextUtils.isEmpty(((MomentDraftInfo) draftInfo).data.decorateInfo)) {
                    Gson gson = new Gson();
                    Map<String, Object> decorateInfo = gson.fromJson(((MomentDraftInfo) draftInfo).data.decorateInfo, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    if (decorateInfo != null) {
                        momentInfo.decorateInfo.put("draftDecorateInfo", decorateInfo);
                    }
                }
                String json = SpUtils.getString(AppContext.getContext(), "key_decorate");
                if (!TextUtils.isEmpty(json)) {
                    Map<String, Object> decorateInfo = mGson.fromJson(json, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    if (decorateInfo != null) {
                        momentInfo.decorateInfo.put("allDecorateInfo", decorateInfo);
                    }
                }

                // The selected theme is copied here as well, so preview events carry it the same
                // way notifySuccess does for the real result.
                momentInfo.selectedTheme = ((MomentDraftInfo) draftInfo).data.selectedTheme;
                return momentInfo;
            } else if (draftInfo.bizType == 13) {
                AudioDetail audioDetail = new AudioDetail();
                audioDetail.id = articlePublishInfo.id;
                audioDetail.title = draftInfo.data.title;
                audioDetail.createTime = articlePublishInfo.createTime;
                audioDetail.tagList = draftInfo.data.tags;
                audioDetail.userInfo = UserSession.getInstance().getUser();
                AudioArticleDraftInfo audioArticleDraftInfo = (AudioArticleDraftInfo) draftInfo;
                audioDetail.coverUrl = audioArticleDraftInfo.data.coverUrl;
                audioDetail.audioInfo = new AudioDetail.AudioInfo();
                audioDetail.audioInfo.voiceUrl = audioArticleDraftInfo.data.audioPath;
                audioDetail.audioInfo.duration = audioArticleDraftInfo.data.audioDuration;
                audioDetail.bizType = 13;
                return audioDetail;
            }
        }
        return null;

    }

    /**
     * Converts a fetched AudioArticleInfo into an AudioDetail; audioArticleInfo and its audioInfo
     * must be non-null, and bizType is always set to 13.
     */
    public AudioDetail buildAudioDetail(AudioArticleInfo audioArticleInfo) {
        AudioDetail audioDetail = new AudioDetail();
        audioDetail.id = audioArticleInfo.id;
        audioDetail.title = audioArticleInfo.title;
        audioDetail.keywords = audioArticleInfo.keywords;
        audioDetail.audioInfo = new AudioDetail.AudioInfo();
        audioDetail.audioInfo.voiceUrl = audioArticleInfo.audioInfo.voiceUrl;
        audioDetail.audioInfo.duration = audioArticleInfo.audioInfo.duration;
        audioDetail.coverUrl = audioArticleInfo.coverUrl;
        audioDetail.createTime = audioArticleInfo.createTime;
        audioDetail.summary = audioArticleInfo.summary;
        audioDetail.bizType = 13;
        // The author is taken from the current session, not from audioArticleInfo.
        audioDetail.userInfo = UserSession.getInstance().getUser();
        return audioDetail;
    }

    /**
     * Returns every non-null tracked info except those in state 6, which includes failed ones;
     * order follows HashMap iteration and is not stable.
     */
    public List<ArticlePublishInfo> getPublishingInfos() {
        if (mPublishArticleInfoMap == null || mPublishArticleInfoMap.isEmpty()) {
            return Collections.emptyList();
        }
        List<ArticlePublishInfo> infos = new ArrayList<>();
        for (Map.Entry<Long, ArticlePublishInfo> em : mPublishArticleInfoMap.entrySet()) {
            final ArticlePublishInfo value = em.getValue();
            // State 6 entries are skipped, the same state the disk load treats as already
            // published.
            if (value == null || value.state == 6) {
                continue;
            }
            infos.add(value);
        }
        return infos;
    }

    public void retryPublish(ArticlePublishInfo articlePublishInfo) {
        if (articlePublishInfo == null) {
            AppLogger.debug("retry, but articlePublishInfo is null");
            return;
        }
        retryPublishById(articlePublishInfo.id);
    }

    /**
     * Republishes only when both a tracked info and its draft exist; publish() then still skips a
     * draft that is already publishing.
     */
    public void retryPublishById(Long id) {
        if (id == null) {
            AppLogger.debug("retry, but id is null");
            return;
        }
        if (mPublishArticleInfoMap == null || mPublishArticleInfoMap.isEmpty()) {
            AppLogger.debug("retry, id: %d, but mPublishArticleInfoMap is empty or null", id);
            return;
        }
        // The info map is keyed by draftId, and the same id is used for the DraftManager lookup
        // below.
        final ArticlePublishInfo articlePublishInfo = mPublishArticleInfoMap.get(id);
        if (articlePublishInfo == null) {
            AppLogger.debug("retry, id: %d, but articlePublishInfo is null", id);
            return;
        }
        final DraftManager draftManager = DraftManager.getInstance();
        final BaseArticleDraftInfo draftInfo = draftManager.getDraft(id);
        if (draftInfo == null) {
            AppLogger.debug("retry, id: %d, but draftInfo is null", id);
            return;
        }
        AppLogger.debug("retry, id: %d", id);
        // Goes through publish(), so the existing info object, its id and createTime are reused.
        publish(draftInfo);
    }

    /**
     * Picks a random negative id and retries recursively until it is non-zero and not in use.
     */
    public Long generateId() {
        // Math.random() is in [0, 1), so the product lies in (-2147483648, 0] and the cast
        // truncates toward zero: for example 0.5 gives -1073741824. Only values above -1 truncate
        // to 0, which is why 0 is retried.
        long id = (long) (Math.random() * Integer.MIN_VALUE);
        if (id == 0) {
            return generateId();
        }

        // 去重校验
        if (isIdInUse(id)) {
            // A collision just draws again; collisions are rare within a range of about two
            // billion values.
            return generateId();
        }

        return id;
    }

    /**
     * Checks the in-memory publish map first, then the leftover list and the draft ids. A null id
     * throws.
     */
    private boolean isIdInUse(Long id) {
        if (id == null) {
            throw new IllegalArgumentException("Id can not be null");
        }
        if (mPublishArticleInfoMap != null && !mPublishArticleInfoMap.isEmpty()) {
            Set<Long> ids = mPublishArticleInfoMap.keySet();
            for (Long exisitId : ids) {
                if (exisitId != null && exisitId.longValue() == id.longValue()) {
                    return true;
                }
            }
        }
        if (mLeaveOverPublishInfoList != null && !mLeaveOverPublishInfoList.isEmpty()) {
            for (ArticlePublishInfo info : mLeaveOverPublishInfoList) {
                if (info != null && (id.equals(info.id) || id.equals(info.draftId))) {
                    return true;
                }
            }
        }
        // The draft id list is checked last and its answer is returned directly; a null or empty
        // list counts as not in use.
        List<Long> ids = DraftManager.getInstance().getDraftIds();
        if (ids != null && !ids.isEmpty()) {
            return ids.contains(id);
        }
        return false;
    }

    /**
     * Resets all in-memory state on logout. The saved id list and files stay under the old user's
     * key and are read back on that user's next login.
     */
    public void clear() {
        if (mLeaveOverPublishInfoList != null && !mLeaveOverPublishInfoList.isEmpty()) {
            mLeaveOverPublishInfoList.clear();
        }
        // Only the in-memory id list is cleared here; SharedPreferences is not rewritten.
        if (!mPublishIdList.isEmpty()) {
            mPublishIdList.clear();
        }
        if (!mPublishArticleInfoMap.isEmpty()) {
            for (Map.Entry<Long, ArticlePublishInfo> infoEntry : mPublishArticleInfoMap.entrySet()) {
                final ArticlePublishInfo value = infoEntry.getValue();
                // Only entries in state 2 get their upload task cancelled; tasks are found by
                // publish id.
                if (value != null && value.state == 2) {
                    final FileUploader task = mUploadTasks.get(value.id);
                    if (task != null) {
                        task.cancel();
                    }
                }
            }
        }
        mPublishArticleInfoMap.clear();
        mUploadTasks.clear();
        // This also drops the global listeners, so any global listener must be added again after
        // logout.
        mPublishListenerMap.clear();
    }

    /**
     * Delivered on the main thread, which matches the main-thread access the maps and lists rely
     * on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogin(LoginEvent event) {
        AppLogger.debug("onUserLogin");
        restorePublishTasks();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogout(LogoutEvent event) {
        AppLogger.debug("onUserLogout");
        clear();
    }

    /**
     * 恢复退出app前的所有草稿，前提是已经登录
     */
    public void restorePublishTasks() {
        // The id-list key depends on the logged-in user, so nothing is restored without a session.
        if (!UserSession.getInstance().isLoggedIn()) {
            return;
        }
        // A null result means there was nothing saved to load, so no subscription is made.
        final Observable<List<ArticlePublishInfo>> loadPublishInfoFromDiskObservable = loadPublishInfosFromDisk();
        if (loadPublishInfoFromDiskObservable == null) {
            AppLogger.debug("loadPublishInfoFromDiskObservable is null");
            return;
        }
        loadPublishInfoFromDiskObservable
                .subscribe(new Consumer<List<ArticlePublishInfo>>() {
                    @Override
                    public void accept(List<ArticlePublishInfo> articlePublishInfos) throws Exception {
                        if (articlePublishInfos == null || articlePublishInfos.isEmpty()) {
                            AppLogger.debug("loadPublishInfoFromDiskObservable success, but list is empty");
                        } else {
                            AppLogger.debug("loadPublishInfoFromDiskObservable success, size: %d", articlePublishInfos.size());
                            for (ArticlePublishInfo info : articlePublishInfos) {
                                AppLogger.debug("loadPublishInfoFromDiskObservable articlePublishInfo id: %d", info.id);
                            }
                            // Login state is checked again because the user can log out while the
                            // load runs on the io thread; the list seen here already excludes
                            // finished entries.
                            if (UserSession.getInstance().isLoggedIn()) {
                                AppLogger.debug("already login, continue publish");
                                continuePublishTasks();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

}
