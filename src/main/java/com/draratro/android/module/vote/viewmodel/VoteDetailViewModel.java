/*
 * Backs a vote detail page by loading the vote and its paged comment list, publishing author, time
 * and count fields as binding values, and pushing comment changes into the "dataList" binding as
 * incremental updates. For the first comment page, a vote observable runs before the list request,
 * so its consumer fills mVoteInfo and the header bindings before the page arrives; later pages
 * skip the vote. mVoteId and mVoteInfo are shared state that onPageSelected resets when a
 * different post is selected, and that reporting, sharing, read-time stats and comment publishing
 * all read. Subscriptions started outside the page model go into mDisposableList and are disposed
 * in onCleared.
 */
package com.draratro.android.module.vote.viewmodel;

import android.app.Application;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListInsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.gallavik.pin.common.api.ReportApi;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.TimeUtils;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.comment.PublishCommentViewModel;
import com.draratro.android.exception.ResourceNotFoundException;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.manager.ContentManager;
import com.draratro.android.manager.InteractionManager;
import com.draratro.android.module.vote.model.VoteRepository;
import com.draratro.android.module.vote.pojo.VoteComment;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.slidelist.BaseDetailViewModel;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.module.share.ShareHelper;
import com.gallavik.pin.module.share.ShareInfo;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as both the action handler for rendered comment rows and the callback of the comment
 * publishing view model, so likes, replies, reports and publish results all arrive here and become
 * binding updates or fired events.
 */
public class VoteDetailViewModel extends BaseDetailViewModel<VoteComment> implements CommentModel.CommentAction,
        PublishCommentViewModel.Callback {

    /**
     * KEY_ constants are binding keys; KEY_FOLLOW_STATUS and BINDING_KEY_FOLLOW_STATUS hold the
     * same string, so both address one binding value.
     */
    public static final String KEY_NICKNAME = "k_nickname";
    public static final String KEY_AVATAR = "k_avatar";
    public static final String KEY_TIME = "k_time";
    public static final String KEY_FOLLOW_STATUS = "k_follow_status";
    public static final String KEY_COMMENT_COUNT = "k_comment_count";
    public static final String KEY_SHARE_COUNT = "k_share_count";
    public static final String KEY_USER_ID = "k_user_id";
    public static final String KEY_SUB_COMMENT_LIST = "k_sub_comment_list";
    public static final String VME_VOTE_DETAIL_LOADED = "vme_vote_detail_loaded";
    public static final String VME_COMMENT_LIST_LOADED = "vme_comment_list_loaded";
    public static final String VME_FAILED_TO_LOAD_COMMENT_LIST = "vme_failed_to_load_comment_list";
    public static final String VME_NAV_TO_USER_PAGE = "vme_nav_to_user_page";
    public static final String VME_PREPARE_TO_REPORT_COMMENT = "vme_prepare_to_report_comment";
    public static final String VME_REPLY_COMMENT = "vme_reply_comment";
    public static final String VME_PUBLISH_COMMENT_SUCCEEDED = "vme_pub_comment_finished";
    public static final String VME_PUBLISH_COMMENT_FAILED = "vme_pub_comment_failed";
    public static final String VME_OPERATION_RESULT = "vme_operation_result";
    public static final String VM_EVENT_OPERATION_RESULT = "vm_event_operation_result";
    public static final String BINDING_KEY_FOLLOW_STATUS = "k_follow_status";
    public static final String TAG_DATA = "tag_data";
    public static final String VM_EVENT_LOAD_DATA_SUCCESS = "vm_event_load_data_success";
    public static final String VM_EVENT_LOAD_DATA_FAILURE = "vm_event_load_data_failure";

    /**
     * Created lazily by model() and reused for every page; onPublishCommentSucceeded calls
     * refresh() on it directly, so model() must already have run.
     */
    private ListPageModel<VoteComment> mCommentListPageModel;
    private VoteRepository mModel = new VoteRepository();
    /**
     * Holds the subscriptions started by report() and refreshCommentList().
     */
    private List<Disposable> mDisposableList = new ArrayList<>();
    private long mVoteId;
    /**
     * Fixed when the view model is constructed; onRefreshList measures from here, so every refresh
     * reports time since creation, not since the previous refresh.
     */
    private long mEnterPageTs = SystemClock.elapsedRealtime();
    /**
     * Cached vote, null until loaded and reset when another post is selected; while non-null the
     * first page reuses it instead of requesting the vote again.
     */
    private VoteInfo mVoteInfo;
    /**
     * Start of the current reading interval, set on each onStart and read by postVoteReadEnd.
     */
    private long mStartReadTs;
    /**
     * Set when the vote request fails with ResourceNotFoundException and cleared on switching
     * posts.
     */
    private boolean isVoteDetailDeleted;

    public VoteDetailViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<VoteComment> model() {
        // The anonymous subclass reads mVoteId and mVoteInfo at fetch time, so init or
        // onPageSelected affect the next fetch without rebuilding the model.
        if (mCommentListPageModel == null) {
            mCommentListPageModel = new ListPageModel<VoteComment>() {
                @Override
                protected Observable<ListData<VoteComment>> fetchPage(int page, int pageSize) {
                    Observable<ListData<VoteComment>> listDataObservable;
                    // Without a positive vote id no comment request is made; an empty list with a
                    // blank header is emitted so the first page still runs the same pipeline and
                    // reports zero comments.
                    if (mVoteId > 0) {
                        listDataObservable = ApiManager.getInstance().getApiService()
                                .getVoteCommentList(
                                        11,
                                        mVoteId,
                                        0L,
                                        page,
                                        pageSize)
                                .subscribeOn(Schedulers.io())
                                .compose(RxSchedulers.applySchedulers());
                    } else {
                        ListData<VoteComment> commentListData = new ListData<>();
                        ListData.Header listDataHeader = new ListData.Header();
                        commentListData.header = listDataHeader;
                        commentListData.list = Collections.emptyList();
                        listDataObservable = Observable.just(commentListData);
                    }

                    // Only the first page carries the vote detail and the first-page
                    // notifications; later pages return the comment request alone.
                    if (page > 1) {
                        return listDataObservable;
                    }

                    Consumer<VoteInfo> getVoteDetailConsumer = createVoteDetailConsumer();

                    Observable<VoteInfo> getVoteDetailObservable;
                    // The vote is fetched only when none is cached; the error hook records a
                    // not-found vote before the error reaches the page model.
                    if (mVoteInfo == null) {
                        getVoteDetailObservable =
                                mModel.fetchVoteInfo(mVoteId)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .compose(RxSchedulers.applySchedulers())
                                        .doOnNext(getVoteDetailConsumer)
                                        .doOnError(throwable -> handleError(throwable));
                    } else {
                        // Replaying the cached vote still runs the consumer, so header bindings
                        // and VME_VOTE_DETAIL_LOADED are re-published on every first-page load.
                        getVoteDetailObservable = Observable.just(mVoteInfo)
                                .doOnNext(getVoteDetailConsumer);
                    }

                    // concatArray subscribes to the list request only after the vote observable
                    // completes, so the stream emits a VoteInfo and then a ListData. The filter
                    // drops the VoteInfo and the flatMap casts the rest, leaving the page model
                    // only ListData. If the vote request fails, the comment request is never
                    // subscribed and the whole page fails.
                    return Observable.concatArray(getVoteDetailObservable, listDataObservable)
                            .filter(o -> isListData(o))
                            .flatMap(o -> wrapListData(o))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(listData -> onPageLoaded(page, listData))
                            .doOnError(throwable -> onPageLoadFailed(page, throwable));
                }

                // Only a not-found error sets the flag; any other error leaves it unchanged, and
                // both still fail the page.
                private void handleError(Throwable throwable) throws Exception {
                    if (throwable instanceof ResourceNotFoundException) {
                        isVoteDetailDeleted = true;
                    }
                }

                private void notifyCommentListInfo(ListData<VoteComment> listData) {
                    notifyGetCommentListInfo(listData);
                }

                private void notifyLoadFailed() {
                    fireEvent(VoteDetailViewModel.VME_FAILED_TO_LOAD_COMMENT_LIST);
                }

                private void onPageLoaded(int page, ListData<VoteComment> listData)
                        throws Exception {
                    // For page one, notifyGetCommentListInfo is handed to postSafe to refresh the
                    // comment total and fire VME_COMMENT_LIST_LOADED.
                    if (page == 1) {
                        postSafe(() -> notifyCommentListInfo(listData));
                    }
                }

                private void onPageLoadFailed(int page, Throwable throwable) throws Exception {
                    // Only a failed first page fires VME_FAILED_TO_LOAD_COMMENT_LIST; failures of
                    // later pages fire nothing here.
                    if (page == 1) {
                        postSafe(() -> notifyLoadFailed());
                    }
                }

                private boolean isListData(Object o) throws Exception {
                    return o instanceof ListData;
                }

                private ObservableSource<ListData<VoteComment>> wrapListData(Object o)
                        throws Exception {
                    // The cast is unchecked and relies on isListData having passed only ListData
                    // elements.
                    return Observable.just((ListData<VoteComment>) o);
                }
            };
        }
        return mCommentListPageModel;
    }

    @Override
    protected void onRefreshList(List<VoteComment> commentData) {
        super.onRefreshList(commentData);
        // elapsedRealtime is in milliseconds: created at 10000 and refreshed at 10850 gives ts
        // 850.
        long loadPageUsageDuration = SystemClock.elapsedRealtime() - mEnterPageTs;
        StatUtil.StatEventBuilder statEventBuilder = StatUtil.perfEvent(
                "vote_detail",
                "load_page"
        ).put(
                "post_id",
                getVoteId()
        ).put(
                "ts",
                loadPageUsageDuration
        );
        statEventBuilder.send();
    }

    @NotNull
    private Consumer<VoteInfo> createVoteDetailConsumer() {
        Consumer<VoteInfo> getVoteDetailConsumer =
                (VoteInfo voteInfo) -> {
                    mVoteInfo = voteInfo;
                    setBindingValue(KEY_USER_ID, voteInfo.userInfo.userId);
                    setBindingValue(KEY_COMMENT_COUNT, voteInfo.commentCount);
                    setBindingValue(KEY_SHARE_COUNT, voteInfo.shareCount);
                    setBindingValue(KEY_AVATAR, voteInfo.userInfo);
                    setBindingValue(KEY_NICKNAME, voteInfo.userInfo.nickName);
                    String timeStr = TimeUtils.formatRelativeTime(voteInfo.createTime);
                    setBindingValue(KEY_TIME, timeStr);
                    fireEvent(VME_VOTE_DETAIL_LOADED, voteInfo);
                };
        return getVoteDetailConsumer;
    }

    /**
     * Overwrites the cached count and its binding with the server total; before a vote is cached
     * nothing changes.
     */
    private void updateCommentCount(int totalCount) {
        if (mVoteInfo != null) {
            mVoteInfo.commentCount = totalCount;
            setBindingValue(KEY_COMMENT_COUNT, totalCount);
        }
    }

    /**
     * Only stores the id; nothing is requested until the page model loads.
     */
    public void init(long voteId) {
        mVoteId = voteId;
    }

    @Override
    public void onPageSelected(ContentItem contentItem) {
        // Switching to a different post drops the cached vote and the deleted flag so the next
        // first-page load fetches the new vote; reselecting the same post keeps the cache.
        if (mVoteId != contentItem.postId()) {
            mVoteInfo = null;
            isVoteDetailDeleted = false;
            init(contentItem.postId());
        }
    }

    /**
     * Starts from an already loaded vote: it sets the tag binding and fires
     * VM_EVENT_LOAD_DATA_SUCCESS but leaves mVoteId and the header bindings to the first page
     * load, which reuses the cached vote.
     */
    public void init(VoteInfo voteInfo) {
        mVoteInfo = voteInfo;
        setBindingValue(TAG_DATA, voteInfo.tagList);
        fireEvent(VM_EVENT_LOAD_DATA_SUCCESS, voteInfo);
    }

    public long getVoteId() {
        return mVoteId;
    }

    public VoteInfo getVoteInfo() {
        return mVoteInfo;
    }

    public int getShareCount() {
        // The binding holds the Integer from the vote; when it is absent, 0 is returned.
        Integer integer = (Integer) getValue(VoteDetailViewModel.KEY_SHARE_COUNT);
        return integer == null ? 0 : integer;
    }

    public void onVoteSuccess(VoteInfo voteInfo) {
        // A refresh happens only for the vote shown here; a null vote or another vote id is
        // ignored.
        if (voteInfo != null && voteInfo.id == mVoteId) {
            refreshCommentList();
        }
    }

    public void onVoteFailure() {

    }

    @Override
    public void onPageUnselected() {
        // do nothing
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        resetStartTsWhenBringToTop();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // With no vote loaded, neither the read-end stat nor the content fetch is sent.
        if (mVoteInfo == null) {
            return;
        }

        postVoteReadEnd();
        ContentManager.getInstance().fetchContent(
                11,
                mVoteInfo.id,
                0L,
                0.0F);
    }

    /**
     * 举报选票
     *
     */
    public void reportVote(String reason) {
        // Logs a click stat, then reports with type code 11 and the vote id.
        StatUtil.clickEvent(
                "vote_detail",
                "vote_report"
        ).put(
                "post_id",
                mVoteId
        ).put(
                "type",
                11
        ).send();

        report(11, mVoteId, reason);
    }

    /**
     * 举报评论
     *
     * @param commentId 评论id
     * @param reason    举报原因
     */
    public void reportComment(long commentId, String reason) {
        // Comments are reported with type code 8 and the comment's own id.
        report(8, commentId, reason);
    }

    private void report(int type, long id, String reason) {
        ReportApi service = new ReportApi();
        // Each subscription is kept for onCleared; the user sees a short toast for either success
        // or failure.
        mDisposableList.add(service.requestReport(id, type, reason)
                .subscribe(response -> {
                            ToastUtils.showShort("举报成功");
                        },
                        throwable -> {
                            ToastUtils.showShort("出错了，请稍后重试");
                        }));
    }

    public void updateVoteInfo(VoteInfo voteInfo) {
        // Replaces the cache only; no binding values or events are updated.
        mVoteInfo = voteInfo;
    }

    public boolean isMe() {
        // True only when a user is signed in and their id equals the vote author's; false while
        // the vote or its author is not loaded.
        User user = UserSession.getInstance().getUser();
        if (user == null) {
            return false;
        }
        if (mVoteInfo != null && mVoteInfo.userInfo != null) {
            return user.userId == mVoteInfo.userInfo.userId;
        }
        return false;
    }

    public ShareInfo createVoteShareInfo() {
        // Null until the vote has loaded, so callers must handle a null share info.
        ShareInfo shareInfo = null;
        if (mVoteInfo != null) {
            shareInfo = ShareHelper.shareVote(mVoteInfo);
        }
        return shareInfo;
    }

    public void onShareClick() {
        if (mVoteInfo != null) {
            StatUtil.clickEvent(
                    "vote_detail",
                    "vote_share"
            ).put(
                    "post_id",
                    mVoteInfo.id
            ).put(
                    "type",
                    11
            ).send();
        }
    }

    public void onHeaderClick() {
        if (mVoteInfo != null) {
            ActivityNavigator.startUserActivity(AppContext.getInstance(), mVoteInfo.userInfo);
        }
    }

    public void resetStartTsWhenBringToTop() {
        // Runs from onStart, so each return to the foreground starts a new reading interval.
        mStartReadTs = SystemClock.elapsedRealtime();
    }

    public void postVoteReadEnd() {
        // mStartReadTs stays 0 until the first onStart, so nothing is sent before it; a vote
        // without a positive id is skipped. Example: onStart at 5000 ms and onStop at 65000 ms
        // send post_ts 60000.
        if (mStartReadTs > 0) {
            if (mVoteInfo != null && mVoteInfo.id > 0) {
                long now = SystemClock.elapsedRealtime();
                long ts = now - mStartReadTs;
                StatUtil.customEvent(
                        "vote_detail",
                        "read_end"
                ).put(
                        "post_id",
                        mVoteInfo.id
                ).put(
                        "post_ts",
                        ts
                ).put(
                        "type",
                        11
                ).send();
            }
        }
    }

    /**
     * 刷新评论
     */
    private void refreshCommentList() {
        // Refetches page 1 with size 10 outside the page model and replaces the whole dataList
        // binding; the error handler is empty, so a failed request leaves the list as it was.
        mDisposableList.add(ApiManager.getInstance().getApiService()
                .getVoteCommentList(
                        11,
                        mVoteId,
                        0L,
                        1,
                        10)
                .subscribeOn(Schedulers.io())
                .compose(RxSchedulers.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ListData<VoteComment>>() {
                    @Override
                    public void accept(ListData<VoteComment> result) throws Exception {
                        onCommentListLoaded(result);
                    }

                    public void onCommentListLoaded(ListData<VoteComment> result)
                            throws Exception {
                        // The comment total and loaded event are updated before the list binding
                        // is replaced.
                        notifyGetCommentListInfo(result);
                        setBindingValue("dataList",
                                result.list);
                    }
                }, throwable -> {
                }));
    }

    private void notifyGetCommentListInfo(ListData<VoteComment> listData) {
        // The total is the header total, or 0 without a header, raised to at least the number of
        // returned comments. Example: header total 3 with 5 listed comments gives 5; no header and
        // an empty list gives 0 and fires the loaded event with false.
        int totalCommentCount = listData.header == null ? 0 : listData.header.total;
        // 评论总数不少于已返回的评论条数
        if (listData != null && listData.list != null) {
            totalCommentCount = Math.max(totalCommentCount, listData.list.size());
        }
        updateCommentCount(totalCommentCount);
        boolean hasComments = totalCommentCount > 0;
        postSafe(() -> fireEvent(VME_COMMENT_LIST_LOADED, hasComments));
    }

    @Override
    public void onCleared() {
        // Every subscription this class started itself is disposed before the base class clears.
        for (Disposable disposable : mDisposableList) {
            disposable.dispose();
        }
        mDisposableList.clear();
        super.onCleared();
    }

    @Override
    public void onLikeComment(Comment comment, int selfPos, Comment parentComment) {
        // A like on a sub-comment updates index selfPos inside the parent's sub-comment list; a
        // top-level like, or a parent not found, updates index selfPos of the main list.
        int parentPos = getParentCommentPosition(parentComment);
        if (parentPos != -1) {
            setBindingValue("dataList", UpdateSingle
                    .of(parentPos, KEY_SUB_COMMENT_LIST, v -> UpdateSingle.of(selfPos, comment)));
        } else {
            setBindingValue("dataList",
                    UpdateSingle.of(selfPos, comment));
        }
    }

    private int getParentCommentPosition(Comment parentComment) {
        // Matches by equals in the current dataList binding; returns -1 when the binding is unset
        // or the parent is not in it.
        List<Comment> list = (List<Comment>) getBindingValue("dataList");
        return list != null ? list.indexOf(parentComment) : -1;
    }

    @Override
    public void onPrepareToReplyToComment(Comment comment, int pos, Comment parentComment) {
        // Packages the reply target for the publishing view: type code 11, vote id, comment id,
        // author nickname, position and parent; the comment must carry fromUserInfo.
        fireEvent(VME_REPLY_COMMENT,
                new PublishCommentViewModel.PublishCommentData(11, mVoteId,
                        comment.id, comment.fromUserInfo.nickName, pos, parentComment));
    }

    @Override
    public void onPrepareToReportComment(Comment comment) {
        fireEvent(VME_PREPARE_TO_REPORT_COMMENT, comment);
    }

    @Override
    public void onPublishCommentSucceeded(
            PublishCommentViewModel.PublishCommentData data, Comment comment) {
        // parentId -1 marks a comment on the vote itself; any other value is a reply to a comment.
        if (data.parentId != -1) { // 回复评论
            StatUtil.StatEventBuilder builder = StatUtil.customEvent("vote_detail", "comment_suc")
                    .put("type", 11).put("post_id", mVoteId)
                    .put("comment_id", data.parentId);
            if (data.emotion != null) {
                builder.put("emotion_id", data.emotion.memeId);
            }
            builder.send();

            // The draft saved under the parent comment id by onPublishCommentFailed is removed
            // once the reply succeeds.
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("vote_comment", data.parentId);

            // Reply to a sub-comment: the new comment goes into the sub-comment list of the parent
            // top-level comment found in dataList.
            if (data.parentComment != null) { // 子评论
                setBindingValue("dataList", UpdateSingle.of(
                        getParentCommentPosition(data.parentComment), KEY_SUB_COMMENT_LIST,
                        v -> ListInsertSingle.of(data.sourceType, comment)));
            } else {
                // Reply to a top-level comment: the item at the position carried in
                // data.sourceType gets the reply prepended to its own subCommentList, and the
                // binding receives a matching prepend so data and view stay aligned.
                setBindingValue("dataList", UpdateSingle
                        .of(data.sourceType, KEY_SUB_COMMENT_LIST, (Comment c) -> {
                            // The backing list is changed as well as the binding; creating it
                            // first covers a comment's first reply.
                            if (c.subCommentList == null) {
                                c.subCommentList = new ArrayList<>();
                            }
                            c.subCommentList.add(0, comment);
                            return ListPrependSingle.of(comment);
                        }));
            }
        } else { // 回复选票
            StatUtil.StatEventBuilder builder = StatUtil.customEvent("vote_detail", "comment_suc")
                    .put("type", 11).put("post_id", mVoteId);
            if (data.emotion != null) {
                builder.put("emotion_id", data.emotion.memeId);
            }
            builder.send();

            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("vote", mVoteId);
            // A comment on the vote clears the vote's draft and is prepended to the main list.
            setBindingValue("dataList", ListPrependSingle.of(comment));
        }

        // The count is raised locally at once; a later first-page load replaces it with the server
        // total through notifyGetCommentListInfo.
        incrementCommentCount();
        fireEvent(VME_PUBLISH_COMMENT_SUCCEEDED, comment);
        InteractionManager.getInstance().dispatchInteraction(19,
                "create", comment);

        mCommentListPageModel.refresh();
    }

    private void incrementCommentCount() {
        // Before a vote is cached this does nothing, so the count binding stays unchanged.
        if (mVoteInfo != null) {
            mVoteInfo.commentCount++;
            setBindingValue(KEY_COMMENT_COUNT, mVoteInfo.commentCount);
        }
    }

    @Override
    public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentData data) {
        // The failure event fires even for null data; the text is then saved under the parent
        // comment id or the vote id, the same keys a later success deletes.
        fireEvent(VME_PUBLISH_COMMENT_FAILED, data);

        if (data != null) {
            if (data.parentId != -1) {
                EditDraft.DEFAULT_DRAFT_ENGINE
                        .saveDraftAsync("vote_comment", data.parentId, data.content);
            } else {
                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("vote", mVoteId, data.content);
            }
        }
    }

    public boolean isVoteDetailDeleted() {
        return isVoteDetailDeleted;
    }
}
