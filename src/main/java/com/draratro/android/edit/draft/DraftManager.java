/*
 * Keeps edit drafts of articles, moments and audio articles in three places: an in-memory map of
 * draft objects, an ordered id list saved as JSON in shared preferences, and one JSON file per
 * draft written through DraftFileManager. saveDraft moves the id to the front, stores the object,
 * saves the id list at once and writes the file on an io thread, logging the outcome on the main
 * thread. Separate preference keys remember the last edited draft of each kind; updateLastEdit
 * should follow saveDraft, since it records whichever id sits first in the list. Draft objects are
 * only read back from memory, so after a restart the map starts empty while the id list is
 * restored.
 */
package com.draratro.android.edit.draft;

import android.util.Log;

import com.google.gson.Gson;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.edit.pojo.ArticleDraftInfo;
import com.draratro.android.edit.pojo.AudioArticleDraftInfo;
import com.draratro.android.edit.pojo.BaseArticleDraftInfo;
import com.draratro.android.edit.pojo.MomentDraftInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文章草稿箱管理器
 */
public class DraftManager {

    // 表示没有上次编辑草稿的占位 id
    private static final Long noDraftId = 10000L;

    /**
     * Made lazily by getInstance; the constructor reads preferences, so the first call does that
     * read on the caller's thread.
     */
    private static DraftManager instance;

    /**
     * Holds drafts in memory, keyed by draftId. Only saveDraft adds to it, and deleteDraft removes
     * from it. draftIds holds those ids plus the ids stored in preferences, most recent first.
     */
    private Map<Long, BaseArticleDraftInfo> drafts;

    private List<Long> draftIds;

    private Gson gson;

    /**
     * Restores the order list from the edit_draft_id_list JSON; when the key is absent the null
     * default makes Gson return null, so the list stays empty. The map is not refilled here.
     */
    private DraftManager() {
        drafts = new HashMap<>();
        draftIds = new ArrayList<>();
        gson = new Gson();
        Long[] storedIds = gson.fromJson(
                SpUtils.getString(AppContext.getContext(), "edit_draft_id_list", null), Long[].class);
        if (storedIds != null) {
            for (Long id : storedIds) {
                draftIds.add(id);
            }
        }
    }

    public static DraftManager getInstance() {
        if (instance == null) {
            instance = new DraftManager();
        }
        return instance;
    }

    /**
     * Null input or a null id gives false. Removing then inserting at 0 keeps each id once and
     * most recent first: with [5, 3, 8], saving 8 gives [8, 5, 3]. A true result means memory and
     * preferences are updated; the file write has only been started.
     */
    public boolean saveDraft(BaseArticleDraftInfo draftInfo) {
        if (draftInfo == null || draftInfo.draftId == null) {
            return false;
        }
        draftIds.remove(draftInfo.draftId);
        draftIds.add(0, draftInfo.draftId);
        drafts.put(draftInfo.draftId, draftInfo);

        persistDraftList(draftInfo);
        return true;
    }

    /**
     * Looks only in memory, so an id known only from preferences yields null.
     */
    public BaseArticleDraftInfo getDraft(Long draftId) {
        if (draftId == null) {
            return null;
        }
        if (!drafts.isEmpty() && drafts.containsKey(draftId)) {
            return drafts.get(draftId);
        }
        return null;
    }

    /**
     * Reads the stored id, with noDraftId as the default meaning none, and looks it up in memory;
     * null when unset, cleared, or not saved during this process.
     */
    public ArticleDraftInfo getLastArticleDraft() {
        Long lastArticleId = SpUtils.getLong(AppContext.getContext(), "last_edit_draft_id", noDraftId);
        if (lastArticleId.longValue() == noDraftId.longValue()) {
            return null;
        }
        return (ArticleDraftInfo) drafts.get(lastArticleId);
    }

    /**
     * Same lookup as getLastArticleDraft under the moment key, cast to MomentDraftInfo.
     */
    public MomentDraftInfo getLastMomentDraft() {
        Long lastArticleId = SpUtils.getLong(AppContext.getContext(), "last_edit_moment_draft_id", noDraftId);
        if (lastArticleId.longValue() == noDraftId.longValue()) {
            return null;
        }
        return (MomentDraftInfo) drafts.get(lastArticleId);
    }

    /**
     * Same lookup under the audio article key, cast to AudioArticleDraftInfo.
     */
    public AudioArticleDraftInfo getLastAudioArticleDraft() {
        Long lastArticleId = SpUtils.getLong(AppContext.getContext(), "last_edit_audio_article_draft_id", noDraftId);
        if (lastArticleId.longValue() == noDraftId.longValue()) {
            return null;
        }
        return (AudioArticleDraftInfo) drafts.get(lastArticleId);
    }

    // 将草稿内容写本地
    private void persistDraftList(final BaseArticleDraftInfo draftInfo) {
        // The id list is saved synchronously, before the asynchronous file write, so the order is
        // kept even if the write later fails.
        SpUtils.putString(AppContext.getContext(), "edit_draft_id_list", gson.toJson(draftIds));
        // The body is serialized here, on the calling thread, so edits made while the file is
        // written cannot change it mid-write.
        final String draftJson = gson.toJson(draftInfo);
        // The returned Disposable is not kept, so the write cannot be cancelled from here and runs
        // to its end.
        Observable.create(
             new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                    writeDraftToFile(draftInfo, draftJson, e);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    logSaveResult(draftInfo, aBoolean);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    logSaveError(throwable);
                }
            });
    }

    /**
     * Runs on the io thread. A null file from DraftFileManager is turned into an error that
     * logSaveError reports; otherwise the JSON is written with FileUtils.writeFile and its boolean
     * result is emitted.
     */
    private void writeDraftToFile(BaseArticleDraftInfo draftInfo, String draftJson,
                                  ObservableEmitter<Boolean> e) throws Exception {
        File draftFile = DraftFileManager.getInstance().getDraftFile(draftInfo.draftId);
        if (draftFile == null) {
            e.onError(new RuntimeException("DraftInfoFile no found"));
            return;
        }
        boolean saveResult = FileUtils.writeFile(draftFile.getPath(), draftJson, false);
        e.onNext(saveResult);
        e.onComplete();
    }

    /**
     * Called on the main thread; logs success at info level, or failure with the draft id at error
     * level.
     */
    private static void logSaveResult(final BaseArticleDraftInfo draftInfo,
                                      final Boolean aBoolean)
            throws Exception {
        if (aBoolean) {
            AppLogger.info("Save draft info to file success");
        } else {
            AppLogger.error("Save draft info to file failure"
                                + ", id: " + draftInfo.draftId);
        }
    }

    private static void logSaveError(Throwable throwable) throws Exception {
        AppLogger.error(Log.getStackTraceString(throwable));
    }


    /**
     * Stores the id at the head of draftIds, not draftInfo.draftId, so this must follow saveDraft
     * of the same draft; with an empty list get(0) throws IndexOutOfBoundsException. For bizType 7
     * the key depends on the subclass, bizType 13 uses the audio key, and other values write
     * nothing. A null draftInfo throws NullPointerException.
     */
    public void updateLastEdit(BaseArticleDraftInfo draftInfo) {
        if (draftInfo.bizType == 7) {
            if (draftInfo instanceof ArticleDraftInfo) {
                SpUtils.putLong(AppContext.getContext(), "last_edit_draft_id", draftIds.get(0));
            } else if (draftInfo instanceof MomentDraftInfo) {
                SpUtils.putLong(AppContext.getContext(), "last_edit_moment_draft_id", draftIds.get(0));
            }
        } else if (draftInfo.bizType == 13) {
            SpUtils.putLong(AppContext.getContext(), "last_edit_audio_article_draft_id",
                            draftIds.get(0));
        }
    }


    /**
     * Copies the keys of the in-memory map, so it lists only drafts saved since start-up, in
     * HashMap order rather than the recency order of draftIds.
     */
    public List<Long> getDraftIds() {
        List<Long> ids = new ArrayList<>();
        for (Long id : drafts.keySet()) {
            ids.add(id);
        }

        return ids;
    }

    /**
     * Removes the id from the order list, saving the list only if it changed, then drops the
     * object and passes its folder to FileUtils.delete. The last-edit keys are left as they are;
     * clearLastEdit handles those. getDraftDir creates the folder if it is missing, so a folder
     * exists to delete unless the cache root is unavailable.
     */
    public void deleteDraft(Long draftId) {
        if (draftId == null) {
            return;
        }
        if (draftIds.contains(draftId)) {
            draftIds.remove(draftId);
            SpUtils.putString(AppContext.getContext(), "edit_draft_id_list", gson.toJson(draftIds));
        }
        drafts.remove(draftId);
        File draftDir = DraftFileManager.getInstance().getDraftDir(draftId);
        if (draftDir != null) {
            FileUtils.delete(draftDir);
        }
    }

    /**
     * Checks each of the three last-edit keys and resets to noDraftId any that still holds this
     * id, so the matching getLast call then returns null.
     */
    public void clearLastEdit(Long draftId) {
        if (draftId == null) {
            return;
        }

        Long lastEdit = SpUtils.getLong(AppContext.getContext(), "last_edit_draft_id", noDraftId);
        if (draftId.longValue() == lastEdit.longValue()) {
            SpUtils.putLong(AppContext.getContext(), "last_edit_draft_id", noDraftId);
        }

        Long lastMomentEdit = SpUtils.getLong(AppContext.getContext(), "last_edit_moment_draft_id",
                                               noDraftId);
        if (draftId.longValue() == lastMomentEdit.longValue()) {
            SpUtils.putLong(AppContext.getContext(), "last_edit_moment_draft_id", noDraftId);
        }

        Long audioEdit = SpUtils.getLong(AppContext.getContext(), "last_edit_audio_article_draft_id",
                                          noDraftId);
        if (draftId.longValue() == audioEdit.longValue()) {
            SpUtils.putLong(AppContext.getContext(), "last_edit_audio_article_draft_id", noDraftId);
        }
    }

    /**
     * Finds each img tag case-insensitively, then each src attribute inside the match, and
     * collects its value without an opening quote. For <img class="a" src="x.png">, the outer
     * pattern matches the whole tag and the inner one yields x.png, stopping at the closing quote.
     * Because .* is greedy and does not cross line breaks, several img tags on one line form one
     * outer match, and the inner loop still returns each src in it. A null body throws
     * NullPointerException.
     */
    public List<String> extractImageSrcs(String body) {
        List<String> list = new ArrayList<String>();
        Matcher m_image = Pattern
                .compile("(<img.*src\\s*=\\s*(.*?)[^>]*?>)",
                         Pattern.CASE_INSENSITIVE).matcher(body);
        Matcher m_src;
        while (m_image.find()) {
            m_src = Pattern.compile("src\\s*=\\s*\"?(.*?)(\"|>|\\s+)").matcher(
                    m_image.group());
            while (m_src.find()) {
                list.add(m_src.group(1));
            }
        }
        return list;
    }
}
