/*
 * Drives an audio article detail page. It loads one audio article, its comments and, for course
 * articles, recommended courses, then publishes the fields as binding values and keeps the shared
 * global player in step with the page. Paging runs through a lazily created ListPageModel whose
 * first page zips the detail, comment and course requests, so the first page is emitted only after
 * all three arrive. AudioPlaybackCallback is registered with GlobalPlayController and refreshes
 * progress and play state for this article's audio only. setAudioDetailIdAndJumpCommentId should
 * run before the first fetch, since fetchPage reads its fields. The player callback, EventBus
 * registration and stored subscriptions are released in onClearBindings.
 */
package com.draratro.android.audio.viewmodel;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListInsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.play.PlayInfo;
import com.gallavik.pin.common.api.ReportApi;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.TimeUtils;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.audio.AudioPlayerDismissEvent;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.ban.BanService;
import com.draratro.android.comment.PublishCommentViewModel;
import com.draratro.android.edit.pojo.PublishArticleEvent;
import com.draratro.android.event.ShareEvent;
import com.draratro.android.exception.ResourceNotFoundException;
import com.draratro.android.follow.FollowStatusEvent;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.ContentManager;
import com.draratro.android.manager.InteractionManager;
import com.draratro.android.module.sweetness.SweetnessFormatter;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.player.global.PlayerEventArgs;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.CourseContentItem;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.ContentFormatUtils;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.share.ShareHelper;
import com.gallavik.pin.module.share.ShareInfo;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the comment list view model and also receives comment row actions and publish results
 * through the two callback interfaces it implements.
 */
public class AudioDetailViewModel extends ListPageViewModel<Comment>
        implements CommentModel.CommentAction, PublishCommentViewModel.Callback {

    /**
     * Source-only int constants for the article type. NORMAL selects the normal-audio endpoints
     * and draft names, and any other value routes to the course ones.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioArticleType {
        int NORMAL = 13;
        int COURSE = 14;
    }

    /**
     * Names starting with VE_ are handled through bindViewEventHandler, and names starting with
     * VME_ are sent out with fireEvent.
     */
    static public final String VE_AVATAR_CLICKED = "ve_avatar_clicked";
    static public final String VME_NAV_TO_USER_PAGE = "vme_nav_to_user_page";
    static public final String VE_PLAY_OR_PAUSE_AUDIO = "ve_play_or_pause_audio";
    static public final String VME_AUDIO_ARTICLE_LOADED = "vme_audio_article_loaded";
    static public final String VME_AUDIO_PLAY_STATE_CHANGED = "vme_audio_play_state_changed";
    static public final String VME_OPERATION_RESULT = "vme_operation_result";
    static public final String VME_PREPARE_TO_REPORT_COMMENT = "vme_prepare_to_report_comment";
    static public final String VME_REPLY_COMMENT = "vme_reply_comment";
    static public final String VME_FAILED_TO_LOAD_COMMENT_LIST = "vme_failed_to_load_comment_list";
    static public final String VME_COMMENT_LIST_LOADED = "vme_comment_list_loaded";
    static public final String VME_PUBLISH_AUDIO_ARTICLE_FINISH = "vme_publish_audio_article_start";
    static public final String VME_PUBLISH_COMMENT_FAILED = "vme_pub_comment_failed";
    static public final String VME_PUBLISH_COMMENT_SUCCEEDED = "vme_pub_comment_finished";
    static public final String VME_BANDED = "vme_banded";

    /**
     * Binding keys written with setBindingValue. The list itself is bound under the literal key
     * "dataList".
     */
    static public final String KEY_TAG_LIST = "k_tag_list";
    static public final String KEY_USER_ID = "k_user_id";
    static public final String KEY_TITLE = "k_title";
    static public final String KEY_HIDDEN_TITLE = "k_hidden_title";
    static public final String KEY_DESCRIPTION = "k_desc";
    static public final String KEY_COVER = "k_cover";
    static public final String KEY_USER = "k_user";
    static public final String KEY_TIME = "k_time";
    static public final String KEY_AVATAR = "k_avatar";
    static public final String KEY_AUDIO_DURATION_IMAGE = "k_audio_duration_image";
    static public final String KEY_AUDIO_DURATION_TEXT = "k_audio_duration";
    static public final String KEY_AUDIO_PLAY_PROGRESS_IMAGE = "k_audio_play_progress_image";
    static public final String KEY_AUDIO_PLAY_PROGRESS_TEXT = "k_audio_play_progress";
    static public final String KEY_LIKE_STATE = "k_like_state";
    static public final String KEY_LIKE_COUNT = "k_like_count";
    static public final String KEY_COMMENT_COUNT = "k_comment_count";
    static public final String KEY_SHARE_COUNT = "k_share_count";
    static public final String KEY_SUB_COMMENT_LIST = "k_sub_comment_list";
    static public final String KEY_CHANGE_LIKE_STATE = "k_change_like_state";
    static public final String KEY_FOLLOW_STATUS = "k_follow_status";

    static public final String KEY_RECOMMEND_COURSE_LIST = "key_recommend_course_list";

    /**
     * Created on the first model() call and reused for every page after that.
     */
    private ListPageModel<Comment> mCommentListPageModel;
    /**
     * Cached article. It is filled by setAudioDetail or by the detail consumer, and like, share
     * and comment changes are written back into it.
     */
    private AudioDetail mAudioDetail;
    /**
     * Server id used for every request. fetchPage treats a value of 0 or less as "no article" and
     * returns an empty page. A state 6 publish event replaces it with the published article id.
     */
    private long mAudioDetailId;
    /**
     * Set while a like request is in flight so likeAudioDetail rejects overlapping requests.
     */
    private boolean mHasPendingLikeAction;
    /**
     * Every subscription started here is added to this list and disposed in onClearBindings.
     * Entries are never removed.
     */
    private List<Disposable> mDisposableList = new ArrayList<>();
    /**
     * Forwarded unchanged to getCommentList with every page request.
     */
    private long mJumpCommentId;
    /**
     * Becomes true only when the detail request fails with ResourceNotFoundException.
     */
    private boolean mIsAudioDetailDeleted;
    private int mAudioArticleType;
    /**
     * True when the user last paused this article's audio from this page. onDestroy reads it to
     * decide whether to post a dismiss event.
     */
    private boolean mClickPauseOnThisPage;
    /**
     * One instance, so that the calls to addCallback and removeCallback refer to the same
     * listener.
     */
    private AudioPlaybackCallback mAudioDetailPlayCallback = new AudioPlaybackCallback();

    /**
     * Each override passes the reported item on only if it is an AudioDetailPlayable. The handlers then compare post
     * id and biz type, so events for any other audio change nothing on this page.
     */
    private class AudioPlaybackCallback implements PlayModel.Callback {

        @Override
        public void onQueryInfo(PlayInfo playController) {

        }

        @Override
        public void onAudioSessionId(int sessionId) {

        }

        @Override
        public void onLoadStart(IPlayable item) {
            if (item instanceof AudioDetailPlayable) handleLoadStart(( AudioDetailPlayable ) item);
        }

        public void handleLoadStart(AudioDetailPlayable audioPlayable) {
        }

        @Override
        public void onLoadEnd(IPlayable item) {
            if (item instanceof AudioDetailPlayable) handleLoadEnd(( AudioDetailPlayable ) item);
        }

        public void handleLoadEnd(AudioDetailPlayable audioPlayable) {

        }

        @Override
        public void onLoadError(IPlayable item) {
            if (item instanceof AudioDetailPlayable) handleLoadError(( AudioDetailPlayable ) item);
        }

        public void handleLoadError(AudioDetailPlayable audioPlayable) {

        }

        @Override
        public void onPlay(IPlayable item) {
            if (item instanceof AudioDetailPlayable) handlePlay(( AudioDetailPlayable ) item);
        }

        /**
         * Refreshes the progress bindings before the state event, so the view sees the current
         * position when it switches icons.
         */
        public void handlePlay(AudioDetailPlayable audioPlayable) {
            updateAudioPlayingProgressWithPlayable(audioPlayable);
            notifyPlayStateChanged(audioPlayable);
        }

        @Override
        public void onPause(IPlayable item) {
            if (item instanceof AudioDetailPlayable) handlePause(( AudioDetailPlayable ) item);
        }

        public void handlePause(AudioDetailPlayable audioPlayable) {
            updateAudioPlayingProgressWithPlayable(audioPlayable);
            notifyPlayStateChanged(audioPlayable);
        }

        @Override
        public void onStop(IPlayable item) {
            if (item instanceof AudioDetailPlayable) handleStop(( AudioDetailPlayable ) item);
        }

        public void handleStop(AudioDetailPlayable audioPlayable) {
            updateAudioPlayingProgressWithPlayable(audioPlayable);
            notifyPlayStateChanged(audioPlayable);
        }

        @Override
        public void onPlayEnd(IPlayable item) {
            if (item instanceof AudioDetailPlayable) handlePlayEnd(( AudioDetailPlayable ) item);
        }

        public void handlePlayEnd(AudioDetailPlayable audioPlayable) {
            updateAudioPlayingProgressWithPlayable(audioPlayable);
            notifyPlayStateChanged(audioPlayable);
        }

        @Override
        public void onProgress(IPlayable item) {
            if (item instanceof AudioDetailPlayable) handleProgress(( AudioDetailPlayable ) item);
        }

        /**
         * Progress ticks update only the time bindings and fire no play-state event.
         */
        public void handleProgress(AudioDetailPlayable audioPlayable) {
            updateAudioPlayingProgressWithPlayable(audioPlayable);
        }

        @Override
        public void onKicked(IPlayable item) {
            if (item instanceof AudioDetailPlayable) handleKicked(( AudioDetailPlayable ) item);
        }

        public void handleKicked(AudioDetailPlayable audioPlayable) {
            if (audioPlayable != null &&
                    audioPlayable.getAudioPostId() == mAudioDetailId &&
                    audioPlayable.getAudioBizType() == mAudioDetail.bizType) {

            }
        }

        /**
         * Reads isPlaying from the global model rather than from the callback kind, so a pause,
         * stop or end all report false. Nothing is fired unless the reported playable is this
         * page's article.
         */
        private void notifyPlayStateChanged(AudioDetailPlayable audioPlayable) {
            PlayModel<IPlayable> playModel = GlobalPlayController.getInstance().getPlayModel();
            if (isLastPlayedAudioSameAsCurrentAudioDetail(audioPlayable)) {
                fireEvent(VME_AUDIO_PLAY_STATE_CHANGED, playModel.isPlaying());
            }
        }
    }

    /**
     * Registers with EventBus at construction, which pairs with the unregister in onClearBindings.
     */
    public AudioDetailViewModel(@NonNull Application application) {
        super(application);
        EventBus.getDefault().register(this);

        bindViewEventHandler(VE_AVATAR_CLICKED, (payload, viewModelEvent) -> {
            // Forwards the cached author, so it relies on the detail having loaded.
            fireEvent(VME_NAV_TO_USER_PAGE, mAudioDetail.userInfo);
        });

        // Toggles playback. If the global player already holds this article's audio, a playing
        // track is paused. A stopped or paused track is replayed from its stored position.
        // Otherwise a new playable is built and started.
        bindViewEventHandler(VE_PLAY_OR_PAUSE_AUDIO, (payload, viewModelEvent) -> {
            PlayModel<IPlayable> playModel = GlobalPlayController.getInstance().getPlayModel();

            IPlayable playable = playModel.getPlayable();
            if (isLastPlayedAudioSameAsCurrentAudioDetail(playable)) {
                boolean playing = playModel.isPlaying();
                if (playing) {
                    playModel.pause();
                    // Remembered so that onDestroy can post AudioPlayerDismissEvent for a track
                    // the user paused here.
                    mClickPauseOnThisPage = true;
                } else {
                    // Re-registers the listener before resuming, so progress callbacks reach this
                    // page again.
                    GlobalPlayController.getInstance().addCallback(mAudioDetailPlayCallback);
                    mClickPauseOnThisPage = false;
                }
                if (!playing) {
                    // progress() is a percentage of duration(). For example, progress 25.0 with
                    // duration 200000 gives a seek target of 50000. The track is started first and
                    // then seeked, because play alone would begin from its own start position.
                    long progressMillis = ( long ) (playable.progress() * playable.duration()
                            / 100.0);
                    playModel.play(playable);
                    playModel.seek(progressMillis);
                }
            } else {
                playCurrentAudio(playModel);
            }
            // The click is logged only when the player ends up playing, so pause clicks are not
            // counted.
            if (playModel.isPlaying()) {
                StatUtil.click("audio_detail", "audio_playback")
                        .put("type", mAudioArticleType)
                        .put("post_id", mAudioDetailId)
                        .send();
            }
            fireEvent(VME_AUDIO_PLAY_STATE_CHANGED, playModel.isPlaying());
        });

        postSafe(() -> {
            // Posted so the list binding starts as an empty list before any page arrives.
            setBindingValue("dataList", Collections.emptyList());
        });
    }

    @NotNull
    private Consumer<AudioDetail> createAudioDetailConsumer() {
        // Runs on each detail emission. It caches the detail, writes every header binding, and
        // then decides playback. If the player already holds this article, it reattaches and
        // refreshes progress. If nothing is playing, it starts this audio. If something else is
        // playing, it pauses that and starts this audio. Opening the page therefore starts
        // playback unless this audio is already loaded. The loaded event fires last.
        return audioDetail -> {
            mAudioDetail = audioDetail;
            setBindingValue(KEY_USER_ID, audioDetail.userInfo.userId);
            setBindingValue(KEY_TITLE, audioDetail.title);
            setBindingValue(KEY_HIDDEN_TITLE, audioDetail.title);
            setBindingValue(KEY_DESCRIPTION, audioDetail.description);
            setBindingValue(KEY_AVATAR, audioDetail.userInfo);
            setBindingValue(KEY_COVER, audioDetail.coverUrl);
            setBindingValue(KEY_USER, audioDetail.userInfo);
            setBindingValue(KEY_TIME,
                    ContentFormatUtils.formatTimeAndUser(audioDetail.createTime, audioDetail.userInfo));
            setBindingValue(KEY_TAG_LIST, audioDetail.tagList);
            // Uses the same slash-prefixed format as updateAudioPlayingProgressWithPlayable, so
            // both writers produce identical duration text.
            setBindingValue(KEY_AUDIO_DURATION_TEXT,
                    "/" + TimeUtils.formatMinutesSeconds(audioDetail.audioInfo.duration));
            setBindingValue(KEY_AUDIO_DURATION_IMAGE, audioDetail.audioInfo.duration);
            // Shown as liked only for a logged-in user whose detail carries isLiked == 1.
            setBindingValue(KEY_LIKE_STATE,
                    UserSession.getInstance().isLoggedIn() && audioDetail.isLiked == 1);
            setBindingValue(KEY_LIKE_COUNT, audioDetail.likeCount);
            setBindingValue(KEY_COMMENT_COUNT, audioDetail.commentCount);
            setBindingValue(KEY_SHARE_COUNT, audioDetail.shareCount);
            PlayModel<IPlayable> playModel =
                    GlobalPlayController.getInstance().getPlayModel();
            IPlayable playable = playModel.getPlayable();
            if (playable instanceof AudioDetailPlayable &&
                    isLastPlayedAudioSameAsCurrentAudioDetail(playable)) {
                if (playModel.isPlaying()) {
                    // Reattaches the listener only while playing. A paused track still gets its
                    // progress bindings refreshed below.
                    GlobalPlayController.getInstance().addCallback(mAudioDetailPlayCallback);
                    fireEvent(VME_AUDIO_PLAY_STATE_CHANGED, true);
                }
                updateAudioPlayingProgressWithPlayable(( AudioDetailPlayable ) playable);
            } else if (!playModel.isPlaying()) {
                playCurrentAudio(playModel);
            } else {
                playModel.pause();
                playCurrentAudio(playModel);
            }
            fireEvent(VME_AUDIO_ARTICLE_LOADED, mAudioDetail);
        };
    }

    /**
     * Builds a fresh playable from the cached detail, clears the source tag, starts playback and
     * registers the page listener. It reports playing as true right away without querying the
     * player, so it needs mAudioDetail to be set.
     */
    private AudioDetailPlayable playCurrentAudio(PlayModel<IPlayable> playModel) {
        AudioDetailPlayable audioPlayable = new AudioDetailPlayable(mAudioDetail.audioInfo.voiceUrl,
                mAudioDetail.title,
                AudioDetail.audioName(mAudioDetail));
        audioPlayable.setNickName(mAudioDetail.userInfo.nickName);
        audioPlayable.setCoverUrl(mAudioDetail.coverUrl);
        audioPlayable.setAudioDetail(mAudioDetail);
        GlobalPlayController.getInstance().setPlayerEventArgs(new PlayerEventArgs(audioPlayable));
        GlobalPlayController.getInstance().setSourceTag(null);
        playModel.play(audioPlayable);
        GlobalPlayController.getInstance().addCallback(mAudioDetailPlayCallback);
        fireEvent(VME_AUDIO_PLAY_STATE_CHANGED, true);
        return audioPlayable;
    }

    /**
     * Both counter helpers do nothing until the detail is cached, so early comment pages cannot
     * create a count with no detail behind it.
     */
    private void updateCommentCount(int commentCount) {
        if (mAudioDetail != null) {
            mAudioDetail.commentCount = commentCount;
            setBindingValue(KEY_COMMENT_COUNT, commentCount);
        }
    }

    private void incrementCommentCount() {
        if (mAudioDetail != null) {
            mAudioDetail.commentCount += 1;
            setBindingValue(KEY_COMMENT_COUNT, mAudioDetail.commentCount);
        }
    }

    /**
     * Lazily builds the page model. Page 1 combines three sources, while later pages fetch
     * comments only.
     */
    @Override
    protected ListPageModel<Comment> model() {
        if (mCommentListPageModel == null) {
            mCommentListPageModel = new ListPageModel<Comment>() {
                @Override
                protected Observable<ListData<Comment>> fetchPage(
                        int pageNo,
                        int pageSize) {
                    Observable<ListData<Comment>> commentPageSource;
                    // Without a positive id, a local empty page with a blank header is returned
                    // instead of calling the server.
                    if (mAudioDetailId > 0) {
                        commentPageSource = ApiManager.getInstance()
                                .getApiService()
                                .getCommentList(mAudioArticleType, mAudioDetailId, mJumpCommentId, pageNo, pageSize)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .compose(RxSchedulers.unwrapData());
                    } else {
                        ListData<Comment> comments = new ListData<>();
                        comments.header = new ListData.Header();
                        comments.list = Collections.emptyList();
                        commentPageSource = Observable.just(comments);
                    }
                    // Side effects are attached before the page-number check, so every page logs
                    // its errors, while only page 1 updates the count and fires list events.
                    Observable<ListData<Comment>> commentListListData = commentPageSource
                            .doOnNext(pageData -> {
                                handleCommentPage(pageNo, pageData);
                            })
                            .doOnError(throwable -> {
                                handleCommentLoadError(pageNo, throwable);
                            });

                    // Pages after the first skip the detail and course requests and return
                    // comments alone.
                    if (pageNo > 1) {
                        return commentListListData;
                    }

                    Consumer<AudioDetail> audioDetailConsumer = createAudioDetailConsumer();

                    // A preset detail (from setAudioDetail) is replayed through the consumer
                    // without a request. Otherwise the type picks the normal or course endpoint. A
                    // missing resource marks the page deleted, and the error still fails the
                    // zipped page.
                    Observable<AudioDetail> audioDetailObservable = (mAudioDetail != null ?
                            Observable.just(mAudioDetail).doOnNext(audioDetailConsumer) :
                            (mAudioArticleType == AudioArticleType.NORMAL ?
                                    ApiManager.getInstance()
                                            .getApiService()
                                            .getNormalAudioDetail(mAudioDetailId) :
                                    ApiManager.getInstance()
                                            .getApiService()
                                            .getCourseAudioDetail(mAudioDetailId))
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .compose(RxSchedulers.unwrapData())
                                    .doOnNext(audioDetailConsumer)
                                    .doOnError(throwable -> {
                                        markDeletedOnError(throwable);
                                    }));

                    // Normal articles get an empty course list at once. Course articles request
                    // recommendations with argument 3, keep only course items, bind them on the
                    // main thread, and turn any error into an empty list so the zip still emits.
                    Observable<List<CourseContentItem>> commentTagCourses = 
                            (mAudioArticleType == AudioArticleType.NORMAL)
                                    ? Observable.just(Collections.<CourseContentItem>
                                    emptyList())
                                    : ApiManager.getInstance()
                                    .getApiService()
                                    .getRecommendCourse(mAudioDetailId, 3)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .compose(RxSchedulers.unwrapData())
                                    .map((contentItemList) -> filterCourseItems(contentItemList))
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .doOnNext(new Consumer<List<CourseContentItem>>() {
                                        @Override
                                        public void accept(List<CourseContentItem> courseContentItems)
                                                throws Exception {
                                            AppLogger.debug(
                                                    "mainThread " + (Looper.myLooper() == Looper.getMainLooper()));
                                            setBindingValue(KEY_RECOMMEND_COURSE_LIST, courseContentItems);
                                        }
                                    })
                                    .onErrorReturn(new Function<Throwable, List<CourseContentItem>>() {
                                        @Override
                                        public List<CourseContentItem> apply(Throwable throwable)
                                                throws Exception {
                                            AppLogger.error(Log.getStackTraceString(throwable));
                                            return Collections.emptyList();
                                        }
                                    });

                    // The first page is emitted only after the audio detail and recommended courses are in
                    return Observable.<AudioDetail, ListData<Comment>, List<CourseContentItem>, ListData<Comment>>zip(
                            audioDetailObservable,
                            commentListListData,
                            commentTagCourses,
                            (detail, comments, courses) -> {
                                return combineComments(detail, comments, courses);
                            }
                    )
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
                }

                // Only page 1 drives the comment count and the loaded event.
                private void handleCommentPage(int pageNo, ListData listData)
                        throws Exception {
                    if (pageNo == 1) {
                        postSafe(() -> showCommentData(listData));
                    }
                }

                private void showCommentData(ListData listData) {
                    // The count is the header total, raised to the list size when the list is
                    // longer. For example, a total of 3 with 10 items gives 10. A count of 0 fires
                    // the loaded event with false.
                    int totalListCount = listData.header == null ? 0 : listData.header.total;

                    if (listData != null && listData.list != null) {
                        totalListCount = Math.max(totalListCount, listData.list.size());
                    }
                    updateCommentCount(totalListCount);
                    final boolean success = totalListCount > 0;
                    postSafe(() -> fireCommentListLoaded(success));
                }

                private void fireCommentListLoaded(boolean success) {
                    fireEvent(VME_COMMENT_LIST_LOADED, success);
                }

                @NotNull
                private List<CourseContentItem> filterCourseItems(
                        List<ContentItem> contentItemList)
                        throws Exception {
                    AppLogger.debug(
                            "mainThread " + (Looper.myLooper() == Looper.getMainLooper()));
                    List<CourseContentItem> retComment = new ArrayList<>();
                    if (contentItemList == null) {
                        return retComment;
                    }

                    for (ContentItem contentItem :
                            contentItemList) {
                        if (contentItem != null && contentItem.contentType == 14) {
                            CourseContentItem courseContentItem = ( CourseContentItem ) contentItem;
                            retComment.add(courseContentItem);
                        }
                    }

                    return retComment;
                }

                // Logs every failed page but fires the failure event for page 1 only.
                private void handleCommentLoadError(int pageNo, Throwable throwable)
                        throws Exception {
                    AppLogger.error(Log.getStackTraceString(throwable));
                    if (pageNo == 1) {
                        postSafe(() -> fireCommentLoadFailed());
                    }
                }

                private void fireCommentLoadFailed() {
                    fireEvent(VME_FAILED_TO_LOAD_COMMENT_LIST);
                }

                // Only ResourceNotFoundException sets the flag. Other errors leave it false.
                private void markDeletedOnError(Throwable throwable) throws Exception {
                    if (throwable instanceof ResourceNotFoundException) {
                        mIsAudioDetailDeleted = true;
                    }
                }

                // Returns the comment page unchanged, so the detail and course results only decide
                // when the first page is emitted.
                private ListData combineComments(AudioDetail detail,
                                                 ListData comments,
                                                 List courses) throws Exception {

                    return comments;
                }
            };
        }

        return mCommentListPageModel;
    }

    /**
     * A detail set here before the first page makes fetchPage reuse it instead of requesting it.
     */
    public void setAudioDetail(AudioDetail audioDetail) {
        this.mAudioDetail = audioDetail;
    }

    /**
     * Should be called before the first page loads, because fetchPage and the request methods read
     * these fields.
     */
    public void setAudioDetailIdAndJumpCommentId(long audioDetailId, long jumpCommentId,
                                                 @AudioArticleType int audioArticleType) {
        this.mAudioDetailId = audioDetailId;
        this.mJumpCommentId = jumpCommentId;
        this.mAudioArticleType = audioArticleType;
    }

    public boolean isAudioDetailValid() {
        // Valid only once a detail with a positive id is cached.
        return mAudioDetail != null && mAudioDetail.id > 0;
    }

    /**
     * Compares the author id with the session user. It returns false while the detail or its user
     * info is missing.
     */
    public boolean isMyAudioArticle() {
        return mAudioDetail != null && mAudioDetail.userInfo != null &&
                mAudioDetail.userInfo.userId == UserSession.getInstance().getUserId();
    }

    public long getAudioDetailId() {
        return mAudioDetailId;
    }

    public @AudioArticleType int getAudioArticleType() {
        return mAudioArticleType;
    }

    public ShareInfo createArticleShareInfo() {
        // Returns null until the detail is loaded.
        return mAudioDetail != null ? ShareHelper.shareAudio(mAudioDetail) : null;
    }

    public void statShareClick() {
        StatUtil.click("audio_detail", "audio_share")
                .put("type", mAudioArticleType)
                .put("post_id", mAudioDetailId).send();
    }

    public void statCommentClick() {
        StatUtil.click("audio_detail", "audio_comment")
                .put("type", mAudioArticleType)
                .put("post_id", mAudioDetailId).send();
    }

    /**
     * Returns true only when a request was sent. With no detail, it just echoes the requested
     * state into KEY_LIKE_STATE. While a request is pending, the call is ignored. On success, the
     * count moves by one and the change is bound. On failure, isLiked is set to the opposite of
     * the request and the like binding is restored with an error message.
     */
    public boolean likeAudioDetail(boolean liked) {
        if (mAudioDetail == null) {
            setBindingValue(KEY_LIKE_STATE, liked);
            return false;
        }

        if (mHasPendingLikeAction) {
            return false;
        }

        StatUtil.click("audio_detail", "audio_like")
                .put("type", mAudioArticleType)
                .put("post_id", mAudioDetailId).send();

        mHasPendingLikeAction = true;
        // Set before the request so the cached detail reflects the pending state.
        mAudioDetail.isLiked = liked ? 1 : 0;

        // The server receives 1 to like and -1 to unlike, at the endpoint chosen by article type.
        Observable<Response> likeObservable = (mAudioArticleType == AudioArticleType.NORMAL ?
                ApiManager.getInstance()
                        .getApiService()
                        .likeNormalAudioDetail(mAudioDetail.id, liked ? 1 : -1) :
                ApiManager.getInstance()
                        .getApiService()
                        .likeCourseAudioDetail(mAudioDetail.id, liked ? 1 : -1))
                .compose(RxSchedulers.checkResponse())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

        Disposable disposable = likeObservable.subscribe(
                (response) -> {
                    mHasPendingLikeAction = false;
                    mAudioDetail.isLiked = liked ? 1 : 0;
                    mAudioDetail.likeCount += liked ? 1 : -1;
                    setBindingValue(KEY_LIKE_COUNT, mAudioDetail.likeCount);
                    setBindingValue(KEY_CHANGE_LIKE_STATE, liked);
                },
                (throwable) -> {
                    mHasPendingLikeAction = false;
                    mAudioDetail.isLiked = !liked ? 1 : 0;
                    setBindingValue(KEY_LIKE_STATE, mAudioDetail.isLiked == 1);
                    fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试");
                });
        mDisposableList.add(disposable);
        return true;
    }

    /**
     * Sends a report and reports the outcome as a VME_OPERATION_RESULT message on the main thread.
     */
    private void report(int type, long bizId, String reason) {
        Disposable disposable = new ReportApi().requestReport(bizId, type, reason)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                (response) -> {
                    fireEvent(VME_OPERATION_RESULT, "举报成功");
                },
                (throwable) -> {
                    fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试");
                });
        mDisposableList.add(disposable);
    }

    public void reportArticle(String reason) {
        // Takes the type from the cached detail, so the detail has to be loaded first.
        report(mAudioDetail.bizType, mAudioDetailId, reason);
    }

    public void reportComment(long commentId, String reason) {
        // Comments are reported with type 8 and the comment id as the biz id.
        report(8, commentId, reason);
    }

    /**
     * Uses the cached detail's bizType, so it needs a loaded detail. On success, it fires the
     * result and banned events. If the global player holds this article's audio, it also stops the
     * player and posts AudioPlayerDismissEvent.
     */
    public void ban() {
        BanService banService = new BanService();
        Disposable disposable = banService.ban(mAudioDetailId, mAudioDetail.bizType).subscribe(
                (response) -> {
                    fireEvent(VME_OPERATION_RESULT, "屏蔽成功");
                    fireEvent(VME_BANDED);

                    PlayModel<IPlayable> playModel = GlobalPlayController.getInstance().getPlayModel();
                    if (isLastPlayedAudioSameAsCurrentAudioDetail(playModel.getPlayable())) {
                        playModel.stop();
                        EventBus.getDefault().post(new AudioPlayerDismissEvent());
                    }
                },
                (throwable) -> {
                    fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试");
                });

        mDisposableList.add(disposable);
    }

    @Override
    protected void onClearBindings() {
        GlobalPlayController.getInstance().removeCallback(mAudioDetailPlayCallback);
        EventBus.getDefault().unregister(this);

        for (Disposable disposable : mDisposableList) {
            disposable.dispose();
        }
    }

    public boolean isAnonymous() {
        return false;
    }

    @Override
    public void onPublishCommentSucceeded(PublishCommentViewModel.PublishCommentData publishData,
                                          Comment comment) {
        // A parentId other than -1 marks a reply, which uses the sub-comment draft keyed by the
        // parent id. A top-level comment uses the article draft keyed by the article id and is
        // prepended to the list.
        if (publishData.parentId != -1) {
            StatUtil.event("audio_detail", "comment_suc")
                    .put("type", mAudioArticleType)
                    .put("post_id", mAudioDetailId)
                    .put("comment_id", publishData.parentId)
                    .send();

            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync(getSubCommentDraftName(),
                    publishData.parentId);

            if (publishData.parentComment != null) {
                // When the parent object is known, its row is located by equality in the bound
                // list, and the reply is inserted into its sub-list at the position held in
                // sourceType.
                setBindingValue("dataList", UpdateSingle.of(getParentCommentPosition(publishData.parentComment), KEY_SUB_COMMENT_LIST,
                        subComments -> ListInsertSingle.of(publishData.sourceType, comment)));
            } else {
                setBindingValue("dataList",
                        UpdateSingle.of(publishData.sourceType,
                                KEY_SUB_COMMENT_LIST,
                                (Comment c) -> {
                                    if (c.subCommentList == null) {
                                        c.subCommentList = new ArrayList<>();
                                    }
                                    c.subCommentList.add(0, comment);
                                    return ListPrependSingle.of(comment);
                                }));
            }
        } else {
            StatUtil.event("audio_detail", "comment_suc")
                    .put("type", mAudioArticleType)
                    .put("post_id", mAudioDetailId)
                    .send();

            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync(getCommentDraftName(), mAudioDetailId);
            setBindingValue("dataList", ListPrependSingle.of(comment));
        }

        // Runs for replies as well as top-level comments, so each published comment raises the
        // header count by one.
        incrementCommentCount();

        InteractionManager.getInstance().dispatchInteraction(mAudioArticleType,
                "create",
                comment);

        fireEvent(VME_PUBLISH_COMMENT_SUCCEEDED, comment);
    }

    /**
     * Uses equals through indexOf. It returns -1 when the list is absent or the parent is not in
     * it.
     */
    private int getParentCommentPosition(Comment parentComment) {
        List<Comment> comments = getBindingValue("dataList");
        if (comments != null) {
            return comments.indexOf(parentComment);
        }
        return -1;
    }

    public String getCommentDraftName() {
        // Keys for top-level comment drafts. They must stay in step with getSubCommentDraftName
        // and with the delete and save calls below.
        return mAudioArticleType == AudioArticleType.NORMAL ?
                "audio_article" : "course_article";
    }

    public String getSubCommentDraftName() {
        return mAudioArticleType == AudioArticleType.NORMAL ?
                "audio_article_comment" : "course_article_comment";
    }

    @Override
    public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentData
                                               publishData) {
        fireEvent(VME_PUBLISH_COMMENT_FAILED, publishData);
        if (publishData != null) {
            if (publishData.parentId != -1) {
                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync(getSubCommentDraftName(),
                        publishData.parentId,
                        publishData.content);
            } else {
                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync(getCommentDraftName(),
                        mAudioDetailId,
                        publishData.content);
            }
        }
    }

    @Override
    public void onLikeComment(Comment comment, int commentIndex, Comment parentComment) {
        int parentCommentIndex = getParentCommentPosition(parentComment);
        if (parentCommentIndex != -1) {
            setBindingValue("dataList", UpdateSingle.of(parentCommentIndex, KEY_SUB_COMMENT_LIST,
                    subComments -> UpdateSingle.of(commentIndex, comment)));
        } else {
            setBindingValue("dataList", UpdateSingle.of(commentIndex, comment));
        }
    }

    @Override
    public void onPrepareToReplyToComment(Comment comment, int commentIndex, Comment
            parentComment) {
        // The replied-to comment's id becomes the parent id, so a success callback treats the
        // published comment as a reply.
        fireEvent(VME_REPLY_COMMENT,
                new PublishCommentViewModel.PublishCommentData(mAudioArticleType,
                        mAudioDetailId,
                        comment.id,
                        comment.fromUserInfo.nickName,
                        commentIndex,
                        parentComment));
    }

    @Override
    public void onPrepareToReportComment(Comment comment) {
        fireEvent(VME_PREPARE_TO_REPORT_COMMENT, comment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowStatusEvent followStatusEvent) {
        if (followStatusEvent != null && followStatusEvent.status == 3 &&
                mAudioDetail != null && followStatusEvent.userId == mAudioDetail.userInfo.userId) {
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);

        if (mClickPauseOnThisPage) {
            IPlayable playable = GlobalPlayController.getInstance().getPlayModel().getPlayable();
            if (playable instanceof AudioDetailPlayable) {
                AudioDetailPlayable audioPlayable = ( AudioDetailPlayable ) playable;
                if (audioPlayable.getAudioPostId() == mAudioDetailId &&
                        audioPlayable.getAudioBizType() == mAudioDetail.bizType) {
                    EventBus.getDefault().post(new AudioPlayerDismissEvent());
                }
            }
        }
    }

    /**
     * Matches on both the cached detail's id and its bizType. It is false for other playable
     * classes or when no detail is cached.
     */
    private boolean isLastPlayedAudioSameAsCurrentAudioDetail(IPlayable playable) {
        return playable instanceof AudioDetailPlayable &&
                (mAudioDetail != null && ((AudioDetailPlayable) playable).getAudioPostId() ==
                        mAudioDetail.id &&
                        ((AudioDetailPlayable) playable).getAudioBizType() == mAudioDetail.bizType);
    }

    public boolean isAudioDetailDeleted() {
        return mIsAudioDetailDeleted;
    }

    /**
     * Converts the percentage to a position, then rewrites duration and position text and image
     * values. For example, a duration of 180000 at 50.0 percent gives a position of 90000. Nothing
     * changes for other audio.
     */
    private void updateAudioPlayingProgressWithPlayable(AudioDetailPlayable audioPlayable) {
        if (isLastPlayedAudioSameAsCurrentAudioDetail(audioPlayable)) {
            double progress = audioPlayable.progress();
            long progressMillis = ( long ) (audioPlayable.duration() * progress / 100.0);
            setBindingValue(KEY_AUDIO_DURATION_TEXT,
                    "/" + TimeUtils.formatMinutesSeconds(audioPlayable.duration()));
            setBindingValue(KEY_AUDIO_DURATION_IMAGE, audioPlayable.duration());
            setBindingValue(KEY_AUDIO_PLAY_PROGRESS_TEXT, TimeUtils.formatMinutesSeconds(progressMillis));
            setBindingValue(KEY_AUDIO_PLAY_PROGRESS_IMAGE, progressMillis);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticlePublishing(PublishArticleEvent publishArticleEvent) {
        // Ignores events for any local id other than the one this page was opened with.
        if (publishArticleEvent.localArticleId != mAudioDetailId) {
            return;
        }

        switch (publishArticleEvent.articlePublishInfo.state) {
            case 6:
                // This check runs before the ids change below, because the match compares against
                // the old mAudioDetail.id. Moving it after would stop the playing item from
                // getting the new id.
                IPlayable playable = GlobalPlayController.getInstance().getPlayModel().getPlayable();
                if (playable != null && isLastPlayedAudioSameAsCurrentAudioDetail(playable)) {
                    AudioDetailPlayable audioPlayable = ( AudioDetailPlayable ) playable;
                    audioPlayable.setAudioDetail(mAudioDetail);
                    audioPlayable.setAudioPostId(publishArticleEvent.article.id);
                }
                // From here on, requests and playable matching use the id carried by the event's
                // article.
                mAudioDetailId = publishArticleEvent.article.id;
                mAudioDetail.id = mAudioDetailId;

                fireEvent(VME_OPERATION_RESULT,
                        SweetnessFormatter.appendSweetness("发布心情成功", mAudioDetail.score()));

                fireEvent(VME_PUBLISH_AUDIO_ARTICLE_FINISH, publishArticleEvent.article);
                break;
            case 7:
                // State 7 only reports a message and the finish event. The ids stay unchanged.
                fireEvent(VME_OPERATION_RESULT, "发布心情失败");
                fireEvent(VME_PUBLISH_AUDIO_ARTICLE_FINISH, publishArticleEvent.article);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareSucceeded(ShareEvent shareEvent) {
        // Counts only shares whose result code is 1 and whose biz type and id match this article.
        // Each one adds one to the cached share count.
        if (shareEvent.resultCode == 1 &&
                shareEvent.bizType == mAudioArticleType &&
                mAudioDetail != null &&
                shareEvent.bizId == mAudioDetailId) {
            mAudioDetail.shareCount++;
            setBindingValue(KEY_SHARE_COUNT, mAudioDetail.shareCount);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Asks ContentManager to fetch this article again whenever the page stops, provided a real
        // id is set.
        if (mAudioDetailId > 0) {
            ContentManager.getInstance().fetchContent(mAudioArticleType, mAudioDetailId,
                    0, 0);
        }
    }
}
