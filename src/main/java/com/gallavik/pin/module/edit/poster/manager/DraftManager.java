/*
 * Keeps poster drafts in memory and on disk. saveDraft moves a draft's id to the front of an
 * ordered id list and caches the draft in a map by id. It then writes the id list as JSON to
 * shared preferences and the draft as JSON to its own file on an IO thread. loadDraftsFromDisk
 * rebuilds the id list from preferences and reads each draft file back, dropping ids whose files
 * are gone; deleteDraft removes an id from both stores and deletes the draft's directory. File
 * locations come from PosterFileManager, and the id list and map are plain collections with no
 * locking.
 */
package com.gallavik.pin.module.edit.poster.manager;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.module.edit.poster.PosterDraftInfo;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DraftManager {

    private static final Long expireMillis = 10 * 1000L;

    /**
     * Creates the single instance on the first call, using a null check with no synchronization.
     */
    public static DraftManager getInstance() {
        if (instance == null) {
            instance = new DraftManager();
        }
        return instance;
    }

    private static DraftManager instance;

    /**
     * Drafts by id. Only saveDraft adds entries and deleteDraft removes them; loadDraftsFromDisk
     * does not fill this map, so getDraft and getDraftIds only see drafts saved since the instance
     * was created.
     */
    private Map<Long, PosterDraftInfo> draftInfos = new HashMap<>();

    /**
     * 草稿箱的id列表,按照最后一次修改时间从近到远排列
     */
    private List<Long> draftIds = new ArrayList<>();

    private DraftManager() {
    }

    /**
     * Returns false only for a null draft or id. True means the in-memory update and the
     * preference write are done; the file write happens later on an IO thread, and its result is
     * only logged.
     */
    public boolean saveDraft(PosterDraftInfo draftInfo) {
        if (draftInfo == null || draftInfo.draftId == null) {
            AppLogger.error("draftInfo is null");
            return false;
        }

        AppLogger.info("draftId = " + draftInfo.draftId + ",editId" + draftInfo.editId);
        // draftId is a Long, so remove(Object) removes by value, not by index. This removal keeps
        // the list free of duplicates; for example, saving 7 into [5, 3, 7] gives [7, 5, 3].
        draftIds.remove(draftInfo.draftId);
        draftIds.add(0, draftInfo.draftId);
        draftInfos.put(draftInfo.draftId, draftInfo);

        persistDraft(draftInfo);

        return true;
    }

    @Nullable
    public PosterDraftInfo getDraft(Long draftId) {
        // Returns null both for a null id and for an id not saved through saveDraft.
        if (draftId == null) {
            return null;
        }
        if (!draftInfos.isEmpty() && draftInfos.containsKey(draftId)) {
            return draftInfos.get(draftId);
        }
        return null;
    }

    /**
     * Returns null instead of an observable when the stored list is empty or missing, so callers
     * must null-check. Otherwise it emits one list on the main thread, read on an IO thread in
     * stored order, most recent first.
     */
    public Observable<List<PosterDraftInfo>> loadDraftsFromDisk() {
        AppLogger.info("loadDraftInfoFromDisk");
        String draftIdsJson = SpUtils.getString(AppContext.getContext(), "poster_edit_draft_id_list", "[]");

        if (TextUtils.isEmpty(draftIdsJson)) {
            draftIds = new ArrayList<>();
            return null;
        } else {
            try {
                // A malformed stored value falls back to an empty list through the catch, so
                // loading then returns null.
                draftIds = GsonListStore.gson.fromJson(draftIdsJson, new TypeToken<List<Long>>() {
                }.getType());
            } catch (Exception e) {
                draftIds = new ArrayList<Long>();
            }
        }
        if (draftIds.isEmpty()) {
            return null;
        }
        // A copy is iterated, because deleteDraft below removes ids from draftIds.
        return Observable.fromIterable(new ArrayList<>(draftIds)).
                filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long draftId) throws Exception {
                        File draftFile = PosterFileManager.getInstance().getDraftFile(draftId);

                        // An id whose draft file is missing is removed from the stored list and
                        // its directory is deleted; getDraftFile creates a missing file empty. An
                        // unparsable file, or one that parses to nothing, is skipped, but its id
                        // stays listed.
                        if (draftFile == null || !draftFile.exists() || draftFile.length() == 0) {
                            deleteDraft(draftId);
                            return false;
                        }

                        String jsonInfo = FileUtils.readText(draftFile);
                        try {
                            PosterDraftInfo posterDraftInfo = GsonListStore.gson.fromJson(jsonInfo, PosterDraftInfo.class);
                            return posterDraftInfo != null;
                        } catch (Exception e) {
                            e.printStackTrace();

                            return false;
                        }
                    }
                }).
                map(new Function<Long, PosterDraftInfo>() {
                    @Override
                    public PosterDraftInfo apply(Long draftId) throws Exception {
                        // Reads and parses the file a second time; the filter above has already
                        // shown it parses to a non-null draft.
                        return readDraftInfo(draftId);
                    }
                }).toList().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).toObservable();
    }

    /**
     * Reads the draft file as text and parses it with the shared Gson instance; a file that parses
     * to nothing yields null.
     */
    private static PosterDraftInfo readDraftInfo(Long draftId) throws Exception {

        File draftFile = PosterFileManager.getInstance().getDraftFile(draftId);
        String jsonInfo = FileUtils.readText(draftFile);
        PosterDraftInfo draftInfo = GsonListStore.gson.fromJson(jsonInfo, PosterDraftInfo.class);

        return draftInfo;
    }

    @SuppressLint("CheckResult")
    private void persistDraft(final PosterDraftInfo draftInfo) {
        // The id list is written at once on the calling thread, before the file write is queued on
        // an IO thread.
        SpUtils.putString(AppContext.getContext(), "poster_edit_draft_id_list", GsonListStore.gson.toJson(draftIds));

        // The returned Disposable is not kept, which is why CheckResult is suppressed, so the
        // write cannot be cancelled once started.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                writeDraftFile(draftInfo, emitter);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                logSaveResult(draftInfo, aBoolean);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                logError(e);

            }
        });
    }

    /**
     * Signals an error when no draft file can be resolved. Otherwise it emits writeFile's boolean
     * result and completes, so the success consumer receives exactly one value.
     */
    private static void writeDraftFile(PosterDraftInfo draftInfo, ObservableEmitter emitter) throws Exception {

        File jsonFile = PosterFileManager.getInstance().getDraftFile(draftInfo.draftId);
        if (jsonFile == null) {
            emitter.onError(new RuntimeException("DraftInfoFile no found"));
            return;
        }
        emitter.onNext(FileUtils.writeFile(jsonFile.getPath(),
                GsonListStore.gson.toJson(draftInfo),
                false));
        emitter.onComplete();
    }

    private static void logSaveResult(PosterDraftInfo draftInfo, Boolean aBoolean) throws Exception {
        if (aBoolean) {
            AppLogger.debug("Save draft info to file success");
        } else {
            AppLogger.error("Save draft info to file failure, id: " + draftInfo.draftId);
        }
    }

    private static void logError(Throwable e) throws Exception {
        AppLogger.error(Log.getStackTraceString(e));
    }

    /**
     * Stores the first entry of draftIds, the most recently saved draft, under its own preference
     * key. With an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public void saveLastDraftId(PosterDraftInfo draftInfo) {
        SpUtils.putLong(AppContext.getContext(), "last_poster_edit_draft_id", draftIds.get(0));
    }

    /**
     * Builds a new list of the map's keys in HashMap order, which is not the recency order kept in
     * draftIds.
     */
    public List<Long> getDraftIds() {
        List<Long> draftIds = new ArrayList<>();
        for (Long key : draftInfos.keySet()) {
            draftIds.add(key);
        }
        return draftIds;
    }

    /**
     * @desc 主动删除草稿, 会删除草稿箱中草稿缓存文件和草稿相关的文件夹
     */
    public void deleteDraft(Long draftId) {
        // Does nothing for a null id.
        if (draftId == null) {
            return;
        }

        // The preference list is rewritten only when the id was listed, but the map entry and
        // directory are removed either way. getDraftDir creates the directory if it is missing,
        // just before it is deleted.
        if (draftIds.contains(draftId)) {
            draftIds.remove(draftId);
            SpUtils.putString(AppContext.getContext(), "poster_edit_draft_id_list",
                    GsonListStore.gson.toJson(draftIds));
        }

        draftInfos.remove(draftId);

        File draftDir = PosterFileManager.getInstance().getDraftDir(draftId);
        if (draftDir != null) {
            FileUtils.delete(draftDir);
        }
    }

}
