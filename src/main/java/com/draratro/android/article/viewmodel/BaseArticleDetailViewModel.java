/*
 * View model for an article detail page: it tracks how the article loads and renders, pages the
 * article's comments, pushes values into named bindings and fires VME events for the view to act
 * on, and records read, action and failure stats. The article render callback and the first
 * comment page can finish in either order. The comment count waits in mCachedCommentCount until
 * the article exists, and VME_READY_TO_SHOW_COMMENT_SECTION is fired by whichever of the two
 * finishes second. The constructor registers on EventBus and onClearBindings unregisters and
 * disposes requests, so the two calls bracket the object's life. Subclasses supply only the like
 * request.
 */
package com.draratro.android.article.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.SystemClock;


import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListPrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListInsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.gallavik.pin.common.api.ReportApi;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.manager.event.LogoutEvent;
import com.draratro.android.article.cache.ArticleWebView;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.ban.BanService;
import com.draratro.android.comment.PublishCommentViewModel;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.PublishArticleEvent;
import com.draratro.android.event.IdentifiedEvent;
import com.draratro.android.event.ShareEvent;
import com.draratro.android.event.StatusEvent;
import com.draratro.android.follow.FollowStatusEvent;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.ContentManager;
import com.draratro.android.manager.InteractionManager;
import com.draratro.android.res.ResManager;
import com.draratro.android.stat.StatUtil;
import com.gallavik.pin.lib.base.ListPageModel;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.module.share.ShareHelper;
import com.gallavik.pin.module.share.ShareInfo;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives render results from ArticleWebView, per-comment actions from CommentModel and publish
 * results from PublishCommentViewModel; the comment list itself comes from the paged model built
 * in model().
 */
public abstract class BaseArticleDetailViewModel extends ListPageViewModel<Comment> implements
    ArticleWebView.RenderArticleListener,
    CommentModel.CommentAction,
    PublishCommentViewModel.Callback {

  /**
   * Source-only int constants for mArticleState: it starts at LOADING, onLoadArticle moves it to
   * LOAD_FAILED or RENDERING, and the render callbacks move it to RENDER_SUCCEEDED or
   * RENDER_FAILED; onExitWithBlank picks its failure reason from this value.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface ArticleState {
    int LOADING = 1;
    int LOAD_FAILED = 2;
    int RENDERING = 3;
    int RENDER_SUCCEEDED = 4;
    int RENDER_FAILED = 5;
  }

  /**
   * Only the result of the first comment page moves mLoadCommentListState away from PENDING; later
   * pages leave it unchanged.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface LoadCommentListState {
    int PENDING = 1;
    int SUCCEEDED = 2;
    int FAILED = 3;
  }

  // binding key
  public static final String BINDING_KEY_ARTICLE_STATE = "k_play_state";
  public static final String BINDING_KEY_LIKE_COUNT = "k_like_count";
  public static final String BINDING_KEY_LIKE_STATE = "k_like_state";
  public static final String BINDING_KEY_COMMENT_COUNT = "k_comment_count";
  public static final String BINDING_KEY_SHARE_COUNT = "k_share_count";
  public static final String BINDING_KEY_CHANGE_LIKE_STATE = "k_change_like_state";

  // VME key
  public static final String VME_PREPARE_TO_REPORT_COMMENT = "vme_prepare_to_report_comment";
  /**
   * Fired with a boolean that says whether the comment section should be shown.
   */
  public static final String VME_READY_TO_SHOW_COMMENT_SECTION =
      "vme_read_to_show_comment_section";
  public static final String VME_SAYING_ACTION_DIALOG_DISMISS = "vme_saying_action_dialog" +
      "_dismiss";

  public static final String VME_PUBLISH_COMMENT_SUCCEEDED = "vme_pub_comment_finished";
  public static final String VME_PUBLISH_COMMENT_FAILED = "vme_pub_comment_failed";

  public static final String VME_LOAD_ARTICLE_SUCCEEDED = "vme_load_article_succeeded";
  public static final String VME_LOAD_ARTICLE_FAILED = "vme_load_article_failed";

  public static final String VME_PUBLISH_ARTICLE_STATE_CHANGED =
      "vme_publish_article_state_changed";
  public static final String VME_PUBLISH_ARTICLE_SUCCEEDED = "vme_publish_article_succeeded";

  // 回复评论
  public static final String VME_REPLY_COMMENT = "vme_reply_comment";
  public static final String VME_NAV_TO_USER_PAGE = "vme_nav_to_user_page";

  public static final String VME_CHANGE_SAYING_LIKE_STATUS_START =
      "vme_change_saying_like_status_start";
  public static final String VME_CHANGE_SAYING_LIKE_STATUS_SUCCESS =
      "vme_change_saying_like_status_success";
  public static final String VME_CHANGE_SAYING_LIKE_STATUS_ERROR =
      "vme_change_saying_like_status_error";

  /**
   * Carries a user-facing message string, such as the generic error text or a report or block
   * confirmation.
   */
  public static final String VME_OPERATION_RESULT = "vme_operation_result";
  /**
   * Fired when user logged in
   */
  public static final String VME_USER_LOGIN = "vme_user_login";
  /**
   * Fired when user log out
   */
  public static final String VME_USER_LOGOUT = "vme_user_logout";

  /**
   * Null until the first successful render or a matching publish event; many methods treat null as
   * "article not shown yet".
   */
  protected BaseArticleInfo mArticle;
  protected long mArticleId;

  private String mArticleFrom;
  /**
   * Read only by the failure stats in onExitWithBlank.
   */
  private int mWebViewReusedTimes;

  private String mLoadFailedMessage;
  /**
   * Set while a like request is in flight so that a second tap is dropped instead of sending
   * overlapping requests.
   */
  private boolean mHasPendingLikeAction;
  /**
   * Zero means reading has not started; statArticleReadEnd skips its stat in that case.
   */
  private long mStartReadTs;
  /**
   * True when the article was rendered before the first view draw; read_start then reports a
   * render time of 0.
   */
  private boolean mHitPreRender;
  /**
   * Taken at construction and used as the start point for render time and failure stat timing.
   */
  private long mEnterPageTs = SystemClock.elapsedRealtime();
  private ListPageModel<Comment> mCommentListPageModel;
  /**
   * Sent with every comment page request along with the article id.
   */
  private long mJumpCommentId;
  private boolean mFirstViewDrawn;

  /**
   * Every subscription started here is added to this list and disposed in onClearBindings; entries
   * are not removed when a request completes.
   */
  private List<Disposable> mDisposableList = new ArrayList<>();
  private int mLoadCommentListState = LoadCommentListState.PENDING;
  /**
   * Holds a comment count that arrived before the article; onRenderSucceeded applies it and resets
   * it to 0.
   */
  private int mCachedCommentCount;
  private int mArticleState = ArticleState.LOADING;

  public BaseArticleDetailViewModel(Application application) {
    super(application);
    // Needed for the @Subscribe handlers below to receive events; paired with unregister in
    // onClearBindings.
    EventBus.getDefault().register(this);
  }

  @Override
  protected ListPageModel<Comment> model() {
    // Created lazily once and then reused, so the paging state survives repeated calls.
    if (mCommentListPageModel == null) {
      mCommentListPageModel = new ListPageModel<Comment>() {
        @Override
        protected Observable<ListData<Comment>> fetchPage(int pageIndex, int pageSize) {
          return ApiManager.getInstance()
              .getApiService()
              .getCommentList(7, mArticleId, mJumpCommentId, pageIndex, pageSize)
              .subscribeOn(Schedulers.io())
              .compose(RxSchedulers.listTransformer())
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .doOnNext(data -> onCommentListLoaded(pageIndex, data))
              .doOnError(error -> onCommentListError(pageIndex, error));
        }

        private void onCommentListLoaded(int pageIndex, ListData data) throws Exception {

          // Only page 1 decides the comment count and the load state; later pages only extend the
          // list.
          if (pageIndex == 1) {
            postSafe(() -> applyCommentList(data));
          }

        }

        private void applyCommentList(ListData data) {
          // The count is the larger of the header total and the list size: a header total of 3
          // with 5 items gives 5, and a null header with a null list gives 0.
          int commentCount = data.header == null ? 0 : data.header.total;
          if (data.list != null) {
            commentCount = Math.max(commentCount, data.list.size());
          }

          updateCommentCount(commentCount);
          mLoadCommentListState = LoadCommentListState.SUCCEEDED;
          // If the article is not rendered yet, onRenderSucceeded fires this event later from
          // mLoadCommentListState.
          if (isRenderedArticleValid()) {
            fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION, commentCount > 0);
          }
        }

        private void onCommentListError(int pageIndex, Throwable error) throws Exception {
          if (pageIndex == 1) {
            postSafe(this::markCommentListFailed);
          }
        }

        private void markCommentListFailed() {
          mLoadCommentListState = LoadCommentListState.FAILED;
          if (isRenderedArticleValid()) {
            // On failure the rendered article's comment count is zeroed so the section is hidden
            // consistently.
            mArticle.commentCount = 0;
            fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION, false);
          }
        }
      };
    }
    return mCommentListPageModel;
  }

  @Override
  public void onLikeComment(Comment comment, int index, Comment parentComment) {
    // A parent found in the top-level list means the liked comment is a reply; a null or missing
    // parent gives -1 and the comment is updated as a top-level item at index.
    int pos = getParentCommentPosition(parentComment);
    if (pos != -1) {
      // a sub comment: update it inside its parent's sub comment list
      setBindingValue("dataList",
          UpdateSingle.of(pos, "k_sub_comment_list", item -> UpdateSingle.of(index, comment)));
    } else {
      setBindingValue("dataList",
          UpdateSingle.of(index, comment));
    }
  }

  @Override
  public void onPrepareToReplyToComment(Comment comment, int position, Comment parent) {
    // The reply data carries the article id, the target comment id, the author's nickname, its
    // position and its parent, so the publish callback can place the new reply.
    fireEvent(VME_REPLY_COMMENT, new PublishCommentViewModel.PublishCommentData(7, mArticleId,
        comment.id,
        comment.fromUserInfo.nickName, position, parent));
  }

  @Override
  public void onPrepareToReportComment(Comment comment) {
    fireEvent(VME_PREPARE_TO_REPORT_COMMENT, comment);
  }

  /**
   * Clears the list and reloads when the article changes or the list is empty; a non-positive id
   * clears without loading. The "dataList" binding must already hold a list here, since its
   * isEmpty is called without a null check.
   */
  public void setArticleIdAndCommentId(long articleId, long commentId) {
    long oldId = mArticleId;
    mArticleId = articleId;
    mJumpCommentId = commentId;
    List dataList = (List) getBindingValue("dataList");
    if (oldId != mArticleId || dataList.isEmpty()) {
      setBindingValue("dataList", Collections.emptyList());
      if (mArticleId > 0) {
        loadMore();
      }
    }
  }

  public long getArticleId() {
    return mArticleId;
  }

  public long getJumpCommentId() {
    return mJumpCommentId;
  }

  @Override
  protected void onRefreshList(List<Comment> newList) {
    if (newList != null) {
      setBindingValue("dataList", newList);
    }
  }

  /**
   * Only the first call does any work; later calls and both branches return true. An article
   * already present at first draw counts as a pre-render hit.
   */
  public boolean onFirstDraw() {
    if (!mFirstViewDrawn) {
      mFirstViewDrawn = true;
      if (mArticle != null) {
        if (!mHitPreRender) {
          mHitPreRender = true;
          AppLogger.debug("article onFirstDraw, %s", "hit pre render");
        }
      } else {
        AppLogger.debug("article onFirstDraw, still rendering");
      }
    }
    return true;
  }

  @Override
  public void onPublishCommentSucceeded(PublishCommentViewModel.PublishCommentData publishData,
      Comment comment) {

    // A parentId of -1 marks a top-level comment on the article; any other value is a reply.
    if (publishData.parentId != -1) {
      StatUtil.StatEventBuilder builder = StatUtil.event("post_detail", "comment_suc")
          .put("post_id", getArticleId())
          .put("comment_id", publishData.parentId)
          .put("type", 7);

      if (publishData.emotion != null) {
        builder.put("emotion_id", publishData.emotion.memeId);
      }

      builder.commit();

      // The reply draft is keyed by the parent comment id, the same key onPublishCommentFailed
      // saves under.
      EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("comment", publishData.parentId);

      // With a parent comment, the reply goes into the parent's sub comment list at the index
      // given by publishData.sourceType; if the parent is no longer in the list nothing is
      // inserted.
      if (publishData.parentComment != null) {
        int pos = getParentCommentPosition(publishData.parentComment);
        if (pos != -1) {
          setBindingValue("dataList",
              UpdateSingle.of(pos, "k_sub_comment_list", item -> ListInsertSingle.of(publishData.sourceType,
                  comment)));

        }
      } else {
        // reply to a top-level comment: prepend it to that comment's sub comment list
        setBindingValue("dataList", UpdateSingle.of(publishData.sourceType, "k_sub_comment_list",
            (Comment item) -> {
              // The lambda changes the item's own list as well as returning a prepend operation,
              // so the data and the bound view both gain the reply.
              if (item.subCommentList == null) {
                item.subCommentList = new ArrayList<>();
              }
              item.subCommentList.add(0, comment);
              return ListPrependSingle.of(comment);
            }));
      }

    } else {
      StatUtil.StatEventBuilder builder = StatUtil.event("post_detail", "comment_suc")
          .put("post_id", getArticleId())
          .put("type", 7);

      if (publishData.emotion != null) {
        builder.put("emotion_id", publishData.emotion.memeId);
      }

      builder.commit();

      // The top-level draft is keyed by the article id, matching the failure path.
      EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("article", getArticleId());
      setBindingValue("dataList", ListPrependSingle.of(comment));
    }

    // Broadcasts the new comment with the article id and parent id to other listeners.
    EventBus.getDefault().post(new IdentifiedEvent(7, getArticleId(),
        publishData.parentId));

    setBindingValue(BINDING_KEY_COMMENT_COUNT, mArticle.commentCount);
    fireEvent(VME_PUBLISH_COMMENT_SUCCEEDED, comment);
    InteractionManager.getInstance().dispatchInteraction(8, "create", comment);
    // A comment now exists, so the section is shown even if it was hidden before.
    fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION, true);
  }

  private int getParentCommentPosition(Comment parentComment) {
    // indexOf uses Comment.equals; a null binding gives -1, the same as "not found".
    List dataList = (List) getBindingValue("dataList");
    return dataList != null ? dataList.indexOf(parentComment) : -1;
  }

  @Override

  public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentData publishData) {
    // The failure event is fired even for null data, but the draft is saved only when data exists,
    // keyed the same way the success path deletes it.
    fireEvent(VME_PUBLISH_COMMENT_FAILED, publishData);
    if (publishData != null) {
      if (publishData.parentId != -1) {
        EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("comment", publishData.parentId, publishData.content);
      } else {
        EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("article", getArticleId(), publishData.content);
      }
    }
  }

  /**
   * Restarts timing only if reading already began, so the next read_end measures from when the
   * page returned to the top.
   */
  public void resetStartTsWhenBringToTop() {
    if (mStartReadTs > 0) {
      mStartReadTs = SystemClock.elapsedRealtime();
    }
  }

  private void statArticleReadStart(long articleId) {
    // Render cost runs from construction to now; it is reported as 0 when the pre-render was hit.
    long renderCostTs = SystemClock.elapsedRealtime() - mEnterPageTs;
    AppLogger.info("rendered article ts:%d ms, hit preRender:%d", renderCostTs,
        mHitPreRender ? 1 : 0);

    StatUtil.event("post_detail", "read_start")
        .put("post_id", articleId)
        .put("type", 7)
        .put("render_ts", mHitPreRender ? 0 : renderCostTs)
        .put("hit_pre_render", mHitPreRender)
        .putString("detail_from", mArticleFrom)
        .commit();
  }

  public void statArticleReadEnd(float screenValidCount) {
    // No stat is sent when reading never started or no real article is shown.
    if (mStartReadTs <= 0 || mArticle == null || mArticle.id <= 0) {
      return;
    }

    long ts = SystemClock.elapsedRealtime() - mStartReadTs;
    AppLogger.info("Article (post_id:%d) read end stat, ts:%d ms, hit preRender:%d", getArticleId(),
        ts, mHitPreRender ? 1 : 0);

    StatUtil.event("post_detail", "read_end")
        .put("post_id", mArticle.id)
        .put("post_ts", ts)
        .putString("post_ratio", String.valueOf(screenValidCount))
        .put("type", 7)
        .put("hit_pre_render", mHitPreRender)
        .putString("detail_from", mArticleFrom)
        .commit();

    // Passes the article id, reading time in ms and screen ratio on to ContentManager.
    ContentManager.getInstance().fetchContent(7,
        mArticle.id,
        ts, screenValidCount);
  }

  public void setArticleId(long articleId) {
    mArticleId = articleId;
  }

  public void setWebViewReusedTimes(int reusedTimes) {
    mWebViewReusedTimes = reusedTimes;
  }

  public void setArticleFrom(String from) {
    mArticleFrom = from;
  }

  @Override
  public void onRenderSucceeded(long articleId, BaseArticleInfo article) {
    // Later renders only swap the article object, so read_start, the bindings and the load event
    // happen once per view model.
    if (mArticle != null) {
      mArticle = article;
      return;
    }

    mArticleState = ArticleState.RENDER_SUCCEEDED;
    printArticleState();

    mStartReadTs = SystemClock.elapsedRealtime();
    // Rendering before the first draw counts as a pre-render hit.
    if (!mFirstViewDrawn) {
      mHitPreRender = true;
    }

    statArticleReadStart(articleId);

    // Applies a comment count that arrived before the article, then clears it so it is not applied
    // twice.
    if (mCachedCommentCount > 0) {
      article.commentCount = mCachedCommentCount;
      mCachedCommentCount = 0;
    }

    mArticle = article;

    AppLogger.debug("onRenderSucceeded,id:%d", article.id);
    // The liked state is shown only for a logged-in user.
    setBindingValue(BINDING_KEY_LIKE_STATE,
        UserSession.getInstance().isLoggedIn() && article.isLiked == 1);
    setBindingValue(BINDING_KEY_LIKE_COUNT, article.likeCount);
    setBindingValue(BINDING_KEY_COMMENT_COUNT, article.commentCount);
    setBindingValue(BINDING_KEY_SHARE_COUNT, article.shareCount);
    fireEvent(VME_LOAD_ARTICLE_SUCCEEDED, article);

    // If comments already finished, decide now: for example SUCCEEDED with 0 comments gives false,
    // and FAILED always gives false. Otherwise the comment callbacks fire it once they finish.
    if (mLoadCommentListState != LoadCommentListState.PENDING) {
      boolean showComment = (mLoadCommentListState == LoadCommentListState.SUCCEEDED && mArticle
          .commentCount > 0);
      fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION, showComment);
    }
  }

  @Override
  public void onRenderFailed(long articleId) {

    // LOAD_FAILED is kept so that exit stats report the loading failure and its HTTP message
    // instead of a render failure.
    if (mArticleState != ArticleState.LOAD_FAILED) {
      mArticleState = ArticleState.RENDER_FAILED;
      printArticleState();
    }

    fireEvent(VME_LOAD_ARTICLE_FAILED);
    // The error message is shown only for a positive id that the web view manager has not marked
    // as not found.
    if (articleId > 0 && !ArticleWebViewManager.getInstance().isNotFound(articleId)) {
      fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试");
    }
  }

  private int articleState() {
    return mArticleState;
  }

  private void printArticleState() {
    // An unknown state logs an empty string.
    String state = "";
    switch (mArticleState) {
      case ArticleState.LOADING:
        state = "loading";
        break;
      case ArticleState.LOAD_FAILED:
        state = "load_failed";
        break;
      case ArticleState.RENDERING:
        state = "rendering";
        break;
      case ArticleState.RENDER_SUCCEEDED:
        state = "render_succeed";
        break;
      case ArticleState.RENDER_FAILED:
        state = "render_failed";
        break;
      default:
        break;
    }
    AppLogger.debug("article state:%s, articleId:%d", state, mArticleId);
  }

  /**
   * A null article means loading failed; the message is kept for the http_err field of the exit
   * stat.
   */
  public void onLoadArticle(BaseArticleInfo article, String message) {
    if (article == null) {
      mArticleState = ArticleState.LOAD_FAILED;
      mLoadFailedMessage = message;
    } else {
      mArticleState = ArticleState.RENDERING;
      mLoadFailedMessage = "";
    }

    printArticleState();
  }

  private StatUtil.StatEventBuilder statFailed(String reason) {
    // Builds the common failure fields without committing; callers add fields for their reason and
    // commit.
    StatUtil.StatEventBuilder builder = StatUtil.error("post_detail", "read_failed")
        .putString("failed_reason", reason)
        .put("post_id", getArticleId())
        .put("render_ts",
            (SystemClock.elapsedRealtime() - mEnterPageTs))
        .put("type", 7)
        .putString("detail_ver", ResManager.getDetailPageId())
        .putString("detail_from", mArticleFrom);

    return builder;
  }

  /**
   * Maps the current state to a failure reason when the page is left while blank; jsReady is only
   * reported for the rendering and render-failed cases.
   */
  public void onExitWithBlank(boolean jsReady) {
    switch (articleState()) {
      case ArticleState.LOADING:
        statFailed("loading")
            .put("loading_count",
                ArticleWebViewManager.getInstance().getLoadingCount())
            .commit();
        break;
      case ArticleState.LOAD_FAILED:
        statFailed("load_failed").putString("http_err", mLoadFailedMessage != null ? mLoadFailedMessage :
            "").commit();
        break;
      case ArticleState.RENDERING:
        statFailed("rendering")
            .put("wv_reused_times", mWebViewReusedTimes)
            .put("js_ready", jsReady)
            .commit();
        break;
      case ArticleState.RENDER_SUCCEEDED:
        statFailed("view_empty").commit();
        break;
      case ArticleState.RENDER_FAILED:
        statFailed("render_failed").put("wv_reused_times", mWebViewReusedTimes)
            .put("js_ready", jsReady).commit();
        break;
      default:
        break;
    }
  }

  /**
   * Before the article exists the count is only cached; onRenderSucceeded applies it later.
   */
  private void updateCommentCount(int newCount) {
    if (mArticle != null) {
      mArticle.commentCount = newCount;
      setBindingValue(BINDING_KEY_COMMENT_COUNT, mArticle.commentCount);
    } else {
      mCachedCommentCount = newCount;
    }
  }

  @SuppressLint("AutoDispose")
  public boolean likeArticle(boolean like) {

    // With no article there is no request: only the like binding flips, and false tells the caller
    // nothing was sent.
    if (mArticle == null) {
      setBindingValue(BINDING_KEY_LIKE_STATE, like);
      return false;
    }

    // A like request is already in flight; this tap is dropped.
    if (mHasPendingLikeAction) {
      return false;
    }

    StatUtil.action("post_detail", "post_like")
        .put("post_id", mArticle.id)
        .put("type", 7)
        .commit();

    mHasPendingLikeAction = true;
    // Set before the request so that the article reflects the tap at once.
    mArticle.isLiked = like ? 1 : 0;
    mDisposableList.add(likeObservable(like)
        .compose(RxSchedulers.responseTransformer())
        .subscribeOn(Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((Consumer<Response>) response -> {
          mHasPendingLikeAction = false;
          mArticle.isLiked = like ? 1 : 0;
          // The count changes only on success: 10 becomes 11 on a like and 9 on an unlike.
          mArticle.likeCount += like ? 1 : -1;
          EventBus.getDefault().post(new StatusEvent(7, mArticle.id, mArticle.likeCount));
          setBindingValue(BINDING_KEY_LIKE_COUNT, mArticle.likeCount);
          setBindingValue(BINDING_KEY_CHANGE_LIKE_STATE, like);
        }, error -> {
          mHasPendingLikeAction = false;
          // On error the liked flag is set back to the opposite of the request and the binding is
          // updated to match.
          mArticle.isLiked = like ? 0 : 1;
          setBindingValue(BINDING_KEY_LIKE_STATE, mArticle.isLiked == 1);
          fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试");
        }));

    // True means a request was sent.
    return true;
  }

  /**
   * Subclasses supply the request that likes or unlikes the article; it is subscribed on the io
   * scheduler and its result handled on the main thread.
   */
  protected abstract Observable<Response> likeObservable(boolean like);

  public void reportArticle(String content) {

    StatUtil.action("post_detail", "post_report")
        .put("post_id", mArticleId)
        .put("type", 7)
        .commit();

    // Articles and comments share the same report path, differing only in the type code and id
    // passed.
    report(7, mArticleId, content);
  }

  public void reportComment(long commentId, String content) {

    StatUtil.action("post_detail", "post_report_comment")
        .put("comment_id", commentId)
        .put("type", 7)
        .commit();

    report(8, commentId, content);
  }

  @SuppressLint("AutoDispose")
  private void report(int type, long id, String content) {
    // The result is handled on the main thread and turned into a confirmation or error message.
    mDisposableList.add(new ReportApi().requestReport(id, type,
        content).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((Consumer<Response>) response -> fireEvent(VME_OPERATION_RESULT, "举报成功"),
            error -> fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试")));
  }

  @SuppressLint("AutoDispose")
  public void ban() {
    StatUtil.action("post_detail", "post_shield")
        .put("post_id", mArticle.id)
        .put("type", 7)
        .commit();
    BanService banRequest = new BanService();
    // The block result is turned into a confirmation or error message through
    // VME_OPERATION_RESULT.
    mDisposableList.add(banRequest.ban(mArticle.id, 7)
        .subscribe((Consumer<Response>) response -> fireEvent(VME_OPERATION_RESULT, "屏蔽成功"),
            error -> fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试")));
  }

  /**
   * A positive id distinguishes a real rendered article from an empty one.
   */
  public boolean isRenderedArticleValid() {
    return mArticle != null && mArticle.id > 0;
  }

  public boolean isMyArticle() {
    // Compares the article author's id with the logged-in user's id.
    return mArticle != null && mArticle.userInfo.userId == UserSession.getInstance().getUserId();
  }

  public boolean isCommentsLoaded() {
    // True after either success or failure of the first comment page.
    return mLoadCommentListState != LoadCommentListState.PENDING;
  }

  public boolean isCommentsLoadFailed() {
    return mLoadCommentListState == LoadCommentListState.FAILED;
  }

  public ShareInfo createArticleShareInfo() {
    // Null before the article is rendered.
    return mArticle != null ? ShareHelper.shareArticle(mArticle) : null;
  }

  public void statShareClick() {
    StatUtil.action("post_detail", "post_share")
        .put("post_id", mArticle.id)
        .put("type", 7)
        .commit();
  }

  public void statCommentClick() {
    StatUtil.action("post_detail", "post_comment")
        .put("post_id", mArticle.id)
        .put("type", 7)
        .commit();
  }

  public void onDetectWhiteScreen() {
    statFailed("white_screen").commit();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onArticlePublishing(PublishArticleEvent event) {

    // Events for other local article ids are ignored.
    if (event.localArticleId != mArticleId) {
      return;
    }

    if (!(event.article instanceof Article)) {
      return;
    }

    switch (event.articlePublishInfo.state) {
      // This branch replaces the local id with the id from the event, caches the article for later
      // pages and hides the comment section for the newly published article.
      case 6:
        mArticleId = event.article.id;
        mArticle = event.article;
        mArticle.publishState = 0;
        ArticleWebViewManager.getInstance().putCachedArticle(mArticle);
        fireEvent(VME_PUBLISH_ARTICLE_STATE_CHANGED, mArticle);
        fireEvent(VME_PUBLISH_ARTICLE_SUCCEEDED, mArticle);
        fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION, false);
        break;

      // This branch sets publishState to 3 and reports the change without touching the id or the
      // cache.
      case 7:
        mArticle = event.article;
        mArticle.publishState = 3;
        fireEvent(VME_PUBLISH_ARTICLE_STATE_CHANGED, mArticle);
        break;

      default:
        // Other states are reported only while publishing is in progress, with the current
        // progress copied in.
        if (event.articlePublishInfo.isPublishing()) {
          mArticle = event.article;
          mArticle.publishState = 1;
          mArticle.progress = event.articlePublishInfo.currentProgress;
          fireEvent(VME_PUBLISH_ARTICLE_STATE_CHANGED, mArticle);
        }
        break;
    }
  }

  @Override
  protected void onClearBindings() {
    // Unregistering here matches the registration in the constructor; every stored request is
    // disposed as well.
    EventBus.getDefault().unregister(this);
    for (Disposable disposable : mDisposableList) {
      disposable.dispose();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFollowStatusUpdate(FollowStatusEvent event) {
    if (event == null) {
      return;
    }
    // Only follow events with status 3 go on past this check.
    if (event.status != 3) {
      return;
    }
    if (mArticle != null) {
      long followUpdateUserId = event.userId;
      long articleUserId = mArticle.userInfo.userId;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onShareSucceeded(ShareEvent event) {
    // Matches on both business type and article id before re-binding the share count from the
    // current article.
    if (event.bizType == 7
        && mArticle != null
        && event.bizId == mArticleId) {
      setBindingValue(BINDING_KEY_SHARE_COUNT, mArticle.shareCount);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUserLogin(LoginEvent event) {
    AppLogger.debug("onUserLogin");
    // Passes the current article, which may still be null, so the view can refresh its state for
    // the logged-in user.
    fireEvent(VME_USER_LOGIN, mArticle);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUserLogout(LogoutEvent event) {
    AppLogger.debug("onUserLogout");
    fireEvent(VME_USER_LOGOUT, mArticle);
  }
}
