/*
 * Keeps one process-wide registry of poster publish jobs keyed by draft id, starts each job
 * through a PosterPublisher and fans its callbacks out to registered listeners. publish creates or
 * reuses a PublishInfo, persists it, and wires a bridging listener that forwards start, progress,
 * state, success, failure, cancel and delete events to the notify methods. The ids of started jobs
 * are stored in shared preferences under a per-user key, while each PublishInfo is written as JSON
 * to its own file on the io thread. On login the event bus triggers loadPublishInfo, which
 * rebuilds the id list and pending entries from disk and republishes unfinished drafts whose draft
 * still exists; on logout clear drops the in-memory state.
 */
package com.gallavik.pin.module.edit.poster.publish;

import android.text.TextUtils;
import android.util.Log;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.publish.pojo.PublishState;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.edit.poster.PosterDraftInfo;
import com.gallavik.pin.module.edit.poster.manager.DraftManager;
import com.gallavik.pin.module.edit.poster.manager.PosterFileManager;
import com.gallavik.pin.module.edit.poster.manager.TemplateManager;
import com.gallavik.pin.module.edit.poster.pojo.PosterInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: 封面合成发布管理器
 */

public class PosterPublishManager {

    private static final String KEY_POSTER_PUBLISH_ID_LIST = "poster_publish_id_list";
    private static PosterPublishManager instance;
    /**
     * Listener key for listeners that hear about every draft; getListeners puts them ahead of
     * draft-specific listeners and never treats this key as a draft's own.
     */
    private static final Long NO_ID = Long.MAX_VALUE;

    /**
     * Set to true once a disk load has delivered its list.
     */
    private boolean loadedFromDisk;
    /**
     * Unfinished entries read from disk; continuePublishInDisk republishes them and then empties
     * the list, and isIdTaken checks them so new ids avoid them in the meantime.
     */
    private List<PublishInfo> leftoverPublishInfos = new ArrayList<>();
    /**
     * Live entries by draft id, filled by publish and dropped by removePublishInfo or clear.
     */
    private Map<Long, PublishInfo> publishInfos = new HashMap<>();
    /**
     * Draft ids of jobs that have started, in start order; saveUploadInfo and removePublishInfo
     * write it as JSON to shared preferences, and loadPublishInfoFromDisk rebuilds it from there.
     */
    private List<Long> publishIds = new ArrayList<>();
    /**
     * Listeners per draft id, with NO_ID holding the ones for all drafts.
     */
    private Map<Long, CopyOnWriteArrayList<OnPosterPublishListener>> listenersById = new HashMap<>();

    private PosterPublishManager() {
        // Registration lets the event bus deliver LoginEvent and LogoutEvent to onUserLogin and
        // onUserLogout on the main thread.
        EventBus.getDefault().register(this);
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static PosterPublishManager getInstance() {
        if (null == instance) {
            instance = new PosterPublishManager();
        }
        return instance;
    }

    /**
     * Registers a listener for all drafts under NO_ID.
     */
    public boolean addListener(OnPosterPublishListener listener) {
        return addListener(NO_ID, listener);
    }

    /**
     * Returns false only when id or listener is null; otherwise true, including when the listener
     * was already registered for that id.
     */
    public boolean addListener(Long id, OnPosterPublishListener listener) {
        if (id == null || listener == null) {
            return false;
        }

        if (listenersById.containsKey(id)) {
            // map里面有id
            List<OnPosterPublishListener> listeners = listenersById.get(id);
            if (null == listeners) {
                CopyOnWriteArrayList<OnPosterPublishListener> homeLoadListeners = new CopyOnWriteArrayList<>();
                homeLoadListeners.add(listener);
            } else {
                // The same listener is kept at most once per id, but registering it under both
                // NO_ID and a draft id still makes it receive two calls per event for that draft,
                // since getListeners merges without removing duplicates.
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        } else {
            // map里面没有id
            CopyOnWriteArrayList<OnPosterPublishListener> homeLoadListeners = new CopyOnWriteArrayList<>();
            homeLoadListeners.add(listener);
            listenersById.put(id, homeLoadListeners);
        }
        return true;
    }

    public boolean removeListener(OnPosterPublishListener listener) {
        return removeListener(NO_ID, listener);
    }

    /**
     * Returns false only for null arguments; an unknown id or listener still returns true, and an
     * emptied list stays in the map.
     */
    public boolean removeListener(Long id, OnPosterPublishListener listener) {
        if (id == null || listener == null) {
            return false;
        }

        if (listenersById.containsKey(id)) {
            // map里面有id
            List<OnPosterPublishListener> listeners = listenersById.get(id);
            if (listeners != null) {
                // list里面有监听者
                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                }
            }
        }
        return true;
    }

    /**
     * Throws IllegalArgumentException on a null draft; an illegal draft is answered with an
     * immediate failure instead of starting a job.
     */
    public void publish(PosterDraftInfo draftInfo) {
        if (draftInfo == null) {
            throw new IllegalArgumentException("draftInfo is NULL");
        }

        if (!draftInfo.isLegal()) {
            // The error entry is persisted and reported with DRAFT_INFO_ILLEGITIMATE but never
            // placed in publishInfos, so a later publish of the same draft starts from a fresh
            // entry.
            PublishInfo publishInfo = createPublishInfo(draftInfo);
            publishInfo.state = PublishState.PUBLISH_ERROR;
            saveUploadInfo(publishInfo);
            notifyFailure(publishInfo, PublishState.DRAFT_INFO_ILLEGITIMATE, "草稿数据为空或不合法");
            return;
        }

        // 判断原有的PosterPublishInfo是否还可以继续使用
        PublishInfo temp = null;
        // An existing entry is reused, keeping its createTime and progress. An entry that is still
        // publishing, or a null entry, makes this call return silently.
        if (publishInfos.containsKey(draftInfo.draftId)) {
            temp = publishInfos.get(draftInfo.draftId);
            if (temp == null || temp.isPublishing()) {
                // 发布任务仍在进行，不再重复发布
                // 除非先把发布信息删除
                return;
            }
        }

        if (temp == null) {
            temp = createPublishInfo(draftInfo);
        }

        final PublishInfo posterPublishInfo = temp;

        // Registering before the publisher runs lets a second publish call for this draft find the
        // entry and makes isIdTaken count the id.
        publishInfos.put(draftInfo.draftId, posterPublishInfo);

        // Persists the entry before any callback; for a new draft the id list written here does
        // not yet contain its id, which joins publishIds only in onStart and is saved by the next
        // saveUploadInfo, such as one from onStateChange.
        saveUploadInfo(posterPublishInfo);

        // The publisher gets the draft id as a string task id and this bridging listener, so its
        // events reach UI listeners only through the manager's notify methods.
        PosterPublisher publisher = new PosterPublisher("" + posterPublishInfo.draftId, posterPublishInfo, draftInfo);
        publisher.setListener(new OnPosterPublishListener() {
            @Override
            public void onStart(PublishInfo publishInfo) {
                // State is set to START before listeners run, so they read the new state.
                publishInfo.state = PublishState.START;
                notifyStart(publishInfo);
                if (!publishIds.contains(publishInfo.draftId)) {
                    publishIds.add(publishInfo.draftId);
                }
            }

            @Override
            public void onFailure(PublishInfo publishInfo, int errorCode, String errorMsg) {
                notifyFailure(publishInfo, errorCode, errorMsg);
            }

            @Override
            public void onSuccess(PublishInfo publishInfo, Object result) {
                // The cast requires the publisher to deliver a PosterInfo or null; null is passed
                // on to listeners unchanged.
                PosterInfo posterInfo = (PosterInfo) result;
                handleSuccess(publishInfo, posterInfo);
            }

            @Override
            public void onCancel(PublishInfo publishInfo) {
                notifyCancel(publishInfo);
            }

            @Override
            public void onProgress(PublishInfo publishInfo) {
                notifyProgress(publishInfo);
            }

            @Override
            public void onStateChange(PublishInfo publishInfo) {
                // Each state change is persisted first, which also rewrites the current id list,
                // and only then reported.
                saveUploadInfo(publishInfo);
                notifyStateChange(publishInfo);
            }

            @Override
            public void onDelete(PublishInfo publishInfo) {
                notifyDelete(publishInfo);
            }

            public void handleSuccess(PublishInfo publishInfo, PosterInfo posterInfo) {
                // On success the template joins the recent list and the server photo id is written
                // into the draft captured by this publish call before listeners hear of it; the
                // PublishInfo is not removed here.
                TemplateManager.getInstance().addRecentTemplate(draftInfo.template);
                AppLogger.info("publish success: %d", publishInfo.draftId);
                if (posterInfo != null) {
                    draftInfo.remoteId = posterInfo.photoId;
                }
                notifySuccess(publishInfo, posterInfo);
            }
        });
        publisher.publish();
    }

    private PublishInfo createPublishInfo(PosterDraftInfo draftInfo) {
        PublishInfo temp;
        temp = new PublishInfo();
        temp.draftId = draftInfo.draftId;
        temp.createTime = System.currentTimeMillis();
        return temp;
    }

    /**
     * Each notify method takes a fresh merged list from getListeners, skips null entries and
     * catches exceptions per listener, so a throwing listener is logged and the remaining ones are
     * still called.
     */
    private void notifyFailure(PublishInfo publishInfo, int errorCode, String errorMsg) {
        CopyOnWriteArrayList<OnPosterPublishListener> listeners = getListeners(publishInfo.draftId);
        if (!CollectionUtil.isEmpty(listeners)) {
            for (OnPosterPublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onFailure(publishInfo, errorCode, errorMsg);
                } catch (Exception e) {
                    AppLogger.error(Log.getStackTraceString(e));
                }
            }
        }
    }

    private void notifyStart(PublishInfo publishInfo) {
        CopyOnWriteArrayList<OnPosterPublishListener> listeners = getListeners(publishInfo.draftId);
        if (!CollectionUtil.isEmpty(listeners)) {
            for (OnPosterPublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onStart(publishInfo);
                } catch (Exception e) {
                    AppLogger.error(Log.getStackTraceString(e));
                }
            }
        }
    }

    private void notifyCancel(PublishInfo publishInfo) {
        CopyOnWriteArrayList<OnPosterPublishListener> listeners = getListeners(publishInfo.draftId);
        if (!CollectionUtil.isEmpty(listeners)) {
            for (OnPosterPublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onCancel(publishInfo);
                } catch (Exception e) {
                    AppLogger.error(Log.getStackTraceString(e));
                }
            }
        }
    }

    private void notifyProgress(PublishInfo publishInfo) {
        CopyOnWriteArrayList<OnPosterPublishListener> listeners = getListeners(publishInfo.draftId);
        if (!CollectionUtil.isEmpty(listeners)) {
            for (OnPosterPublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onProgress(publishInfo);
                } catch (Exception e) {
                    AppLogger.error(Log.getStackTraceString(e));
                }
            }
        }
    }

    private void notifyStateChange(PublishInfo publishInfo) {
        CopyOnWriteArrayList<OnPosterPublishListener> listeners = getListeners(publishInfo.draftId);
        if (!CollectionUtil.isEmpty(listeners)) {
            for (OnPosterPublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onStateChange(publishInfo);
                } catch (Exception e) {
                    AppLogger.error(Log.getStackTraceString(e));
                }
            }
        }
    }

    private void notifyDelete(PublishInfo publishInfo) {
        CopyOnWriteArrayList<OnPosterPublishListener> listeners = getListeners(publishInfo.draftId);
        if (!CollectionUtil.isEmpty(listeners)) {
            for (OnPosterPublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onDelete(publishInfo);
                } catch (Exception e) {
                    AppLogger.error(Log.getStackTraceString(e));
                }
            }
        }
    }

    private void notifySuccess(PublishInfo publishInfo, PosterInfo posterInfo) {
        CopyOnWriteArrayList<OnPosterPublishListener> listeners = getListeners(publishInfo.draftId);
        if (!CollectionUtil.isEmpty(listeners)) {
            for (OnPosterPublishListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.onSuccess(publishInfo, posterInfo);
                } catch (Exception e) {
                    AppLogger.error(Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Keys the id list per user, so each account resumes only its own jobs: for user id 42 the key
     * is poster_publish_id_list_42, and while logged out it is poster_publish_id_list_temp.
     */
    private String getPublishIdListKey() {
        if (UserSession.getInstance().isLoggedIn()) {
            return KEY_POSTER_PUBLISH_ID_LIST + "_" + UserSession.getInstance().getUser().userId;
        } else {
            return KEY_POSTER_PUBLISH_ID_LIST + "_temp";
        }
    }

    /**
     * Writes the whole id list synchronously on the calling thread, then the entry JSON
     * asynchronously; the entry is serialized when the io task runs, so the file holds its fields
     * as they are at that moment, not at call time.
     */
    private void saveUploadInfo(final PublishInfo publishInfo) {
        String json = GsonListStore.gson.toJson(publishIds);
        SpUtils.putString(AppContext.getContext(), getPublishIdListKey(), json);
        // 在io线程把发布信息写入文件
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            writeUploadInfo(publishInfo, emitter);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                    logSaveResult(publishInfo, saved);
                }, error -> {
                    logError(error);
                });
    }

    /**
     * Handles the error path of the file write, including a missing upload-info file.
     */
    private static void logError(Throwable error) throws Exception {

        AppLogger.error(Log.getStackTraceString(error));
    }

    private static void logSaveResult(PublishInfo publishInfo, Boolean saved) throws Exception {
        if (saved) {
            AppLogger.debug("Save article upload info to file success");
        } else {
            AppLogger.error("Save article upload info to file failure, id: " + publishInfo.draftId);
        }
    }

    /**
     * Emits a missing file as an error; otherwise emits one flag with the write result, then
     * completes.
     */
    private static void writeUploadInfo(PublishInfo postInfo, ObservableEmitter emitter) throws Exception {
        File draft = PosterFileManager.getInstance().getUploadInfoFile(postInfo.draftId);
        if (draft == null) {
            emitter.onError(new RuntimeException("PosterUploadFile no found"));
            return;
        }
        boolean saved = FileUtils.writeFile(draft.getPath(), GsonListStore.gson.toJson(postInfo), false);
        emitter.onNext(saved);
        emitter.onComplete();
    }

    /**
     * Rebuilds publishIds from shared preferences and returns a cold observable of pending
     * entries, or null when there is nothing to load, so callers must null-check; files are read
     * only once it is subscribed.
     */
    public Observable<List<PublishInfo>> loadPublishInfoFromDisk() {
        // A missing key yields "[]", which parses to an empty list and ends in the clear-all
        // branch; only a stored empty string takes the early return.
        String idJson = SpUtils.getString(AppContext.getContext(), getPublishIdListKey(), "[]");
        if (TextUtils.isEmpty(idJson)) {
            publishIds = new ArrayList<>();
            AppLogger.info("publish id list is empty, return");
            return null;
        }

        try {
            List<Long> temp;
            temp = GsonListStore.gson.fromJson(idJson, new TypeToken<List<Long>>() {
            }.getType());
            publishIds = temp;
        } catch (Exception e) {
            publishIds = new ArrayList<>();
        }

        // 发布列表不为空
        if (!publishIds.isEmpty()) {
            // Iterates a copy because the filter calls removePublishInfo, which removes from
            // publishIds while ids are still being emitted.
            return Observable.fromIterable(new ArrayList<>(publishIds))
                    .filter(new Predicate<Long>() {
                        @Override
                        public boolean test(Long id) throws Exception {
                            // An id passes only if its upload-info file exists and is non-empty;
                            // otherwise its id, in-memory entry, listeners, draft directory and
                            // draft record are removed.
                            File file = PosterFileManager.getInstance().getUploadInfoFile(id);
                            if (file != null && file.exists()) {
                                if (TextUtils.isEmpty(FileUtils.readFile(file))) {
                                    // 文件已经损坏或者丢失，清空相应的缓存文件
                                    removePublishInfo(id);
                                    return false;
                                } else {
                                    return true;
                                }
                            } else {
                                // The publish info file is not exist, remove it from list
                                removePublishInfo(id);
                                return false;
                            }
                        }
                    })
                    .map(id -> readPublishInfo(id))
                    .filter(new Predicate<PublishInfo>() {
                        @Override
                        public boolean test(PublishInfo info) throws Exception {
                            // readPublishInfo returns a blank PublishInfo when the JSON cannot be
                            // parsed; its null draftId drops it here, though its files stay on
                            // disk.
                            return info.draftId != null;
                        }
                    })
                    .toList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .toObservable()
                    .doOnNext(new Consumer<List<PublishInfo>>() {
                        @Override
                        public void accept(List<PublishInfo> publishInfos) throws Exception {
                            AppLogger.info("load publish info from disk success");
                            // Runs on the main thread before any subscriber, so
                            // leftoverPublishInfos is already filled when loadPublishInfo's
                            // consumer calls continuePublishInDisk.
                            loadedFromDisk = true;
                            if (publishInfos == null || publishInfos.isEmpty()) {
                                AppLogger.info("load publish info from disk success, but articlePublishInfos is null or empty");
                                // No readable entry remained, so the poster file store is cleared
                                // through clearAll.
                                PosterFileManager.getInstance().clearAll();
                            } else {
                                List<PublishInfo> toRemove = new ArrayList<>();
                                for (PublishInfo info : publishInfos) {
                                    // Finished jobs are deleted from disk and dropped from the
                                    // list; the rest are queued for resume, so with 5 loaded
                                    // entries of which 2 are FINISH, 3 are queued.
                                    if (info.state == PublishState.FINISH) {
                                        // 发布已经完成
                                        AppLogger.info("publish finish, delete: " + info.draftId);
                                        toRemove.add(info);
                                        removePublishInfo(info.draftId);
                                    }
                                }
                                publishInfos.removeAll(toRemove);
                                leftoverPublishInfos.addAll(publishInfos);
                            }
                        }
                    });
        } else {
            // The publish list is empty, clear the cache file
            AppLogger.info("publish list is empty, clear all article cache files");
            // An empty id list means no job to resume; the files are cleared and null is returned.
            PosterFileManager.getInstance().clearAll();
            return null;
        }
    }

    /**
     * A parse failure yields a blank PublishInfo instead of an error, so the stream keeps going;
     * the earlier filter has already checked that the file exists.
     */
    private static PublishInfo readPublishInfo(Long id) throws Exception {
        File file = PosterFileManager.getInstance().getUploadInfoFile(id);
        String json = FileUtils.readFile(file);
        try {
            return GsonListStore.gson.fromJson(json, PublishInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return new PublishInfo();
        }
    }

    /**
     * Forgets a draft's job everywhere: the persisted id list is rewritten only if it held the id,
     * then the in-memory entry and listeners for that id go, and the draft directory and draft
     * record are deleted.
     */
    private void removePublishInfo(Long id) {
        if (id == null) {
            return;
        }

        if (publishIds != null && publishIds.contains(id)) {
            publishIds.remove(id);
            SpUtils.putString(AppContext.getContext(),
                    getPublishIdListKey(),
                    GsonListStore.gson.toJson(publishIds));
        }

        publishInfos.remove(id);
        listenersById.remove(id);

        // 删除草稿文件和草稿记录
        File root = PosterFileManager.getInstance().getDraftDir(id);
        if (root != null) {
            FileUtils.deleteFile(root);
        }
        DraftManager.getInstance().deleteDraft(id);
    }

    /**
     * Republishes each queued leftover whose draft still exists, then empties the queue; since
     * leftovers are not in publishInfos, publish creates a fresh PublishInfo for each, with a new
     * createTime and progress 0.
     */
    public void continuePublishInDisk() {
        AppLogger.info("continuePublishTaskInDisk");
        if (leftoverPublishInfos.isEmpty()) {
            AppLogger.info("continuePublishTaskInDisk, leaveOverPublishInfoList is null");
            return;
        }
        for (PublishInfo postPublishInfo : leftoverPublishInfos) {
            if (postPublishInfo == null) {
                AppLogger.info("continuePublishTaskInDisk posterPublishInfo is null, continue");
                continue;
            } else {
                PosterDraftInfo draftInfo = DraftManager.getInstance().getDraft(postPublishInfo.draftId);
                // A draft missing from DraftManager is skipped, and its leftover entry is dropped
                // with the queue while its files stay on disk.
                if (draftInfo == null) {
                    // 草稿信息缺失，跳过
                    AppLogger.info("continuePublishTaskInDisk draftInfo is null: %d ,continue", postPublishInfo.draftId);
                    continue;
                }
                AppLogger.info("continuePublishTaskInDisk, publish: %d", postPublishInfo.draftId);
                publish(draftInfo);
            }
        }
        leftoverPublishInfos.clear();
    }

    /**
     * Returns null when no listener is registered under any id; otherwise a new list with the
     * NO_ID listeners first, then those for id unless id is NO_ID or null. For draft 7 with global
     * listener A and draft listener B the result is [A, B]; because it is a copy, registrations
     * changed during a notification apply from the next event.
     */
    private CopyOnWriteArrayList<OnPosterPublishListener> getListeners(Long id) {
        if (listenersById.isEmpty()) {
            return null;
        }
        // 通用的监听器集合
        CopyOnWriteArrayList<OnPosterPublishListener> listeners = new CopyOnWriteArrayList<>();

        CopyOnWriteArrayList<OnPosterPublishListener> commonListeners = listenersById.get(NO_ID);
        if (commonListeners != null && !commonListeners.isEmpty()) {
            listeners.addAll(commonListeners);
        }

        if (id != null) {
            // id 不为空，尝试获取该id专属的监听器
            if (!NO_ID.equals(id) && listenersById.containsKey(id)) {
                CopyOnWriteArrayList<OnPosterPublishListener> idListeners = listenersById.get(id);
                if (idListeners != null && !idListeners.isEmpty()) {
                    listeners.addAll(idListeners);
                }
            }
        }
        return listeners;
    }

    /**
     * Draws random draft ids until one is neither zero nor used by a live entry, a leftover or an
     * existing draft.
     */
    public Long generateId() {
        // Negating Integer.MIN_VALUE in int arithmetic gives Integer.MIN_VALUE again, so the
        // product lies in (-2147483648, 0] and truncation gives ids from -2147483647 to 0; a
        // Math.random() of 0.25 gives -536870912, and zero or taken ids retry recursively.
        long id = (long) (Math.random() * -Integer.MIN_VALUE);
        if (id == 0) {
            return generateId();
        }
        if (isIdTaken(id)) {
            return generateId();
        }
        return id;
    }

    /**
     * Throws IllegalArgumentException on null; checks live entries, then queued leftovers, then
     * DraftManager's draft ids, where a null or empty id list counts as not taken.
     */
    private boolean isIdTaken(Long id) {
        if (id== null) {
            throw new IllegalArgumentException("Id can not be null");
        }
        Map<Long, PublishInfo> infosById = publishInfos;
        if (infosById != null && !infosById.isEmpty()) {
            for (Long key : infosById.keySet()) {
                if (key != null && key.longValue() == id.longValue()) {
                    return true;
                }
            }
        }

        List<PublishInfo> leftovers = leftoverPublishInfos;
        if (leftovers != null && !leftovers.isEmpty()) {
            for (PublishInfo info : leftovers) {
                if (info != null && id.equals(info.draftId)) {
                    return true;
                }
            }
        }

        List<Long> draftIds = DraftManager.getInstance().getDraftIds();
        if (draftIds != null && !draftIds.isEmpty()) {
            return draftIds.contains(id);
        }

        return false;
    }

    /**
     * Empties only in-memory state, including every listener, so listeners registered earlier get
     * no further events; the files and the per-user id list in shared preferences stay for the
     * next login.
     */
    public void clear() {
        if (leftoverPublishInfos != null && !leftoverPublishInfos.isEmpty()) {
            leftoverPublishInfos.clear();
        }

        if (!publishIds.isEmpty()) {
            publishIds.clear();
        }

        publishInfos.clear();
        listenersById.clear();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogin(LoginEvent event) {
        AppLogger.info("onUserLogin");
        // Runs on the main thread and reads the id list under the new user's key.
        loadPublishInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogout(LogoutEvent event) {
        AppLogger.info("onUserLogout");
        clear();
    }

    /**
     * Does nothing while logged out; subscribing starts the disk load, and after doOnNext has
     * queued leftovers a non-empty result resumes them.
     */
    public void loadPublishInfo() {
        if (!UserSession.getInstance().isLoggedIn()) {
            // 未登录，不必加载发布信息
            return;
        }

        // 加载PublishInfo
        Observable<List<PublishInfo>> loadPublishInfoFromDiskObservable = loadPublishInfoFromDisk();
        if (loadPublishInfoFromDiskObservable == null) {
            AppLogger.info("loadPublishInfoFromDiskObservable is null");
        } else {
            loadPublishInfoFromDiskObservable.subscribe(new Consumer<List<PublishInfo>>() {
                @Override
                public void accept(List<PublishInfo> resultList) throws Exception {
                    if (resultList == null || resultList.isEmpty()) {
                        AppLogger.info("loadPublishInfoFromDiskObservable success, but list is empty");
                    } else {
                        AppLogger.info("loadPublishInfoFromDiskObservable success, size: %d", resultList.size());
                        for (PublishInfo postPublishInfo : resultList) {
                            AppLogger.info("loadPublishInfoFromDiskObservable posterPublishInfo id: %d", postPublishInfo
                                    .draftId);
                        }

                        // Login is checked again because the load finishes asynchronously and the
                        // user may have logged out in between.
                        if (UserSession.getInstance().isLoggedIn()) {
                            AppLogger.info("already login, continue publish");
                            continuePublishInDisk();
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


}
