/*
 * Stores editor drafts in a Room table, one row per draft name, draft id and user, and converts
 * between the text shown in an editor and the string kept in the table. A DraftSerializer turns
 * the stored string back into editor text on load and wraps editor text before saving. The JSON
 * variant stores a subclass of BaseDraft and falls back to a simpler serializer or to the raw
 * string. DefaultDraftEngine does the database work on the io scheduler and always reads the
 * current user id from UserSession when a method is called, not when the Observable is subscribed.
 */
package com.draratro.android.article.pojo;

import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.au.utils.check.Preconditions;
import com.au.utils.reflect.ReflectUtils;
import com.weltezo.android.db.QrDatabase;
import com.weltezo.android.manager.UserSession;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonListStore;
import com.melbelio.easylib.util.ViewModelClassFinder;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

/**
 * 草稿表(EditDraft)
 */
@Entity(tableName = "edit_text_draft")
public class EditDraft
{
    public static final DraftEngine DEFAULT_DRAFT_ENGINE = new DefaultDraftEngine();

    /**
     * Values for draftName; together with draftId and userId they pick one draft.
     */
    public static final String DRAFT_NAME_COMMENT = "comment";
    public static final String DRAFT_NAME_VOTE_COMMENT = "vote_comment";
    public static final String DRAFT_NAME_VOTE = "vote";
    public static final String DRAFT_NAME_ARTICLE = "article";
    public static final String DRAFT_NAME_COURSE_ARTICLE = "course_article";
    public static final String DRAFT_NAME_COURSE_ARTICLE_COMMENT = "course_article_comment";
    public static final String DRAFT_NAME_AUDIO_ARTICLE = "audio_article";
    public static final String DRAFT_NAME_AUDIO_ARTICLE_COMMENT = "audio_article_comment";

    /**
     * Row key generated by Room; lookups go by draftName, draftId and userId instead.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    /**
     * 草稿名
     */
    public String draftName;
    /**
     * 草稿id
     */
    public long draftId;
    /**
     * 用户id
     */
    public long userId;
    /**
     * 草稿内容 序列化后的json
     */
    public String draft;

    public EditDraft()
    {
    }

    @Ignore
    public EditDraft(String draftName, long draftId, long userId, String draft)
    {
        this.draftName = draftName;
        this.draftId = draftId;
        this.userId = userId;
        this.draft = draft;
    }

    public interface DraftSerializer
    {
        String parse(String draftStr);

        String serialize(String draftStr);
    }

    public static class RawDraftSerializer implements DraftSerializer
    {
        @Override
        public String parse(String draftStr)
        {
            return draftStr;
        }

        @Override
        public String serialize(String draftStr)
        {
            return draftStr;
        }
    }

    public static class BaseDraft
    {
        public String content;

        /**
         * serialize only produces JSON when this is true; null or empty content makes it false.
         */
        public boolean isValid()
        {
            return !TextUtils.isEmpty(content);
        }
    }

    public abstract static class JsonDraftSerializer<T extends BaseDraft>
            implements DraftSerializer
    {
        private DraftSerializer mDowngradeSerializer;
        private T mDraft;

        public JsonDraftSerializer()
        {
        }

        public JsonDraftSerializer(DraftSerializer downgradeSerializer)
        {
            mDowngradeSerializer = downgradeSerializer;
        }

        public abstract void onParseFinished(T draft);

        public abstract void onPrepareSave(T draft);

        @Override
        public String parse(String draftStr)
        {
            try
            {
                // The draft class is the type argument of the concrete subclass, so this only
                // works when a subclass fixes T. Any failure here or in Gson is swallowed, and the
                // fallback below applies.
                Class cls = ViewModelClassFinder.findGenericClass(getClass());
                mDraft = (T) GsonListStore.gson.fromJson(draftStr, cls);
                if (mDraft != null)
                {
                    onParseFinished(mDraft);
                    return mDraft.content;
                }
            }
            catch (Throwable ignored)
            {
            }

            // Reached when parsing throws or yields null. For example, a plain-text draft saved by
            // RawDraftSerializer that Gson cannot read is handed to the downgrade serializer, or
            // returned unchanged when none was given.
            return mDowngradeSerializer != null ? mDowngradeSerializer.parse(draftStr) : draftStr;
        }

        @Override
        public String serialize(String draftStr)
        {
            // A fresh instance is created on each save, so fields from a previous parse are not
            // carried over unless onPrepareSave sets them.
            T draft = (T) ReflectUtils.newInstance(ViewModelClassFinder.findGenericClass(getClass()));
            if (draft == null)
            {
                Preconditions.assertTrue(false);
                return draftStr;
            }

            draft.content = draftStr;
            onPrepareSave(draft);

            // Example: saving an empty string gives content "", isValid is false under the base
            // rule, and the empty string is stored as is rather than as JSON.
            return draft.isValid() ? GsonListStore.gson.toJson(draft) : draftStr;
        }
    }

    public interface DraftEngine
    {
        Observable<String> loadDraft(String draftName, long draftId);

        void deleteDraftAsync(String draftName, long draftId);

        void saveDraftAsync(String draftName, long draftId, String draftStr);
    }

    private static class DefaultDraftEngine implements DraftEngine
    {
        @Override
        public Observable<String> loadDraft(String draftName, long draftId)
        {
            final long userId = UserSession.getInstance().getUserId();

            return Observable.fromCallable((Callable<String>) () ->
            {
                String draft = QrDatabase.instance()
                        .editTextDraftDao()
                        .queryDraft(draftName, draftId, userId);
                // RxJava 2 does not allow a callable to return null, so a missing row becomes an
                // empty string.
                return draft == null ? "" : draft;
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        }

        @Override
        public void deleteDraftAsync(String draftName, long draftId)
        {
            final long userId = UserSession.getInstance().getUserId();
            // Runs the delete on the io scheduler; errors are only printed, and the caller gets no
            // result.
            Observable.fromCallable((Callable<Boolean>) () ->
            {
                QrDatabase.instance()
                        .editTextDraftDao()
                        .deleteDraft(draftName, draftId, userId);

                return true;
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Boolean>) ok ->
                            {
                            },
                            Throwable::printStackTrace);
        }

        @Override
        public void saveDraftAsync(String draftName, long draftId, String draftStr)
        {
            final long userId = UserSession.getInstance().getUserId();
            Observable.fromCallable((Callable<Long>) () ->
            {
                // Both steps run in one callable on the same io thread, so the old draft for this
                // name, id and user is cleared before the new row is inserted.
                QrDatabase.instance()
                        .editTextDraftDao()
                        .deleteDraft(draftName, draftId, userId);
                return QrDatabase.instance()
                        .editTextDraftDao()
                        .saveDraft(new EditDraft(draftName, draftId, userId, draftStr));
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((Consumer<Long>) ret -> AppLogger.info("saveDraft of %s ret:%d",
                            draftName, ret),
                            Throwable::printStackTrace);
        }
    }
}
