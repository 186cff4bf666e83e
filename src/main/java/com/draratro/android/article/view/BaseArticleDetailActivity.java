/*
 * Shows one article with its comments: the article body is drawn in a web view placed in the first
 * header of a comment list, followed by a comment header, a comment input bar and a
 * loading/no-comments notice, with comment rows below. onCreate binds the view model's value keys
 * and "vme_" events to views, builds the list in initCommentSection, then attaches the web view in
 * setupArticleWebView, which needs the views the first step assigned. It then asks the view model
 * to load the article and comments. Load events switch between the loading, content and empty
 * states and may scroll to the comments. The web view comes from ArticleWebViewManager and is
 * handed back to it on detach.
 */
package com.draratro.android.article.view;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.dialog.DialogHelper;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.AvatarUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.NetworkUtil;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.cache.ArticleWebView;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.pojo.ArticleStateArgs;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.viewmodel.BaseArticleDetailViewModel;
import com.draratro.android.comment.CommentItem;
import com.draratro.android.comment.PublishCommentDialog;
import com.draratro.android.comment.PublishCommentViewModel;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.guide.GuideManager;
import com.draratro.android.manager.VibratorManager;
import com.draratro.android.module.sweetness.SweetnessFormatter;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.ClipboardUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;
import com.gallavik.pin.module.share.ShareActivity;

import java.util.Collections;
import java.util.Map;

/**
 * T is the view model returned by vm(); it also serves as the comment model's action listener, the
 * web view's render listener and the publish dialog's callback provider.
 */
public abstract class BaseArticleDetailActivity<T extends BaseArticleDetailViewModel> extends WeltezoBaseActivity<T> {

    /**
     * Intent key for the article id, read as a long with default 0; after a successful publish it
     * is rewritten with the new id, so reloadArticle and the page stats use that id.
     */
    public static final String EXTRA_ARTICLE_ID = "extra_article_id";
    /**
     * Intent key for a comment id to jump to; a value above 0 makes the page scroll to the comment
     * section, and it is reset to 0 shortly after comments are shown.
     */
    public static final String EXTRA_JUMP_COMMENT_ID = "extra_jump_comment_id";

    // 打开评论栏
    public static final String EXTRA_SCROLL_TO_COMMENT = "extra_comment_edit_panel";
    // 记录打开本页面时从哪个页面跳转过来的
    public static final String EXTRA_ARTICLE_FROM = "extra_article_from";

    /**
     * Comment list whose first four rows are the inflated headers; scroll helpers reach it through
     * mRvBinding.getObserver().
     */
    protected RecyclerView mRecyclerView;

    /**
     * Like CheckBox; the like bindings and setListeners cast it to CheckBox.
     */
    private View mLikeView;
    /**
     * Lottie animation shown and played only while k_change_like_state reports a like.
     */
    private LottieAnimationView mLottieLike;
    /**
     * Heights of the header and footer are subtracted from the screen height to get the web view's
     * display height.
     */
    private View mHeaderView;
    private View mFooterView;
    private View mViewCommentHeader;
    /**
     * Row holding a progress bar and a no-comments text; showLoadingOrNoComments toggles it, and
     * tapping it retries only after a failed comment load.
     */
    private View mLayoutLoadingOrNoCommentsNotice;
    private RecyclerViewBinding mRvBinding;
    /**
     * Container inside the first list header; setupArticleWebView adds the web view here.
     */
    private ViewGroup mLayoutContentContainer;
    /**
     * Used without a null check in onStop and onDetachedFromWindow, so it must be set by
     * setupArticleWebView during onCreate.
     */
    protected ArticleWebView mArticleWebView;

    private PublishCommentDialog mPublishCommentDialog;
    private View mViewCommentInputHeader;
    private IdentityImageView mInputHeaderIdentityView;

    /**
     * Scratch rect for onStop's visible-area check; being static, every instance of this class
     * shares it.
     */
    private static final Rect mTempRect = new Rect();

    /**
     * Created at most once, on the first successful load, and only when the init config's
     * whiteScreenDetect is 1; stopped on detach.
     */
    private WhiteScreenDetector mWhiteScreenDetector;

    /**
     * Passed to the web view manager when obtaining or re-rendering the web view; a value of 0
     * together with an anonymous article disables sharing.
     */
    protected abstract int contentType();

    /**
     * Message for the confirmation dialog of the second item in the more-button popup.
     */
    protected abstract String getBanDialogMessage();

    @Override
    protected int getLayoutResID() {
        return R.layout.qx_activity_article_container;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading state stays until vme_load_article_succeeded or vme_load_article_failed
        // arrives.
        getViewDelegate().showLoading();
        // Both ids default to 0 when the extra is missing.
        final long articleId = getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0);
        final long jumpCommentId = getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0);
        boolean remakeAll = savedInstanceState != null; // 页面被回收后重现了
        // Must come before initCommentSection, which reads getArticleId to enable load-more only
        // for ids above 0.
        vm().setArticleId(articleId);

        final CommentModel commentModel = new CommentModel(7, articleId, jumpCommentId);
        commentModel.setActionListener(vm());
        // initCommentSection must run first: setupArticleWebView adds the web view to
        // mLayoutContentContainer and reads mRvBinding, mRecyclerView and mFooterView, all
        // assigned there.
        initCommentSection(commentModel);
        setupArticleWebView(articleId);

        // Records how often the obtained web view has been reused.
        vm().setWebViewReusedTimes(mArticleWebView.getReusedTimes());
        vm().setArticleFrom(getIntent().getStringExtra(EXTRA_ARTICLE_FROM));

        mLikeView = findViewById(R.id.cb_like_count);
        mLottieLike = findViewById(R.id.lottie_like);

        // Count labels show the number only when it is above 0, e.g. a like count of 0 gives the
        // bare label and 12 gives the label followed by 12.
        vm()
                .bind("k_comment_count", new ValueBinding<>(findViewById(R.id.tv_comment_count), (TextView v, Integer count) ->
                        v.setText("评论" + (count > 0 ? String.valueOf(count) : ""))))
                .bind("k_share_count", new ValueBinding<>(findViewById(R.id.tv_share), (TextView v, Integer count) ->
                        v.setText("分享" + (count > 0 ? String.valueOf(count) : ""))))
                .bind("k_like_count", new ValueBinding<>((CheckBox) mLikeView, (CheckBox cb, Integer count) ->
                        cb.setText("喜欢" + (count > 0 ? String.valueOf(count) : ""))))
                .bind("k_like_state", new ValueBinding<>((CheckBox) mLikeView, (CheckBox cb, Boolean isChecked) ->
                        cb.setChecked(isChecked)))
                .bind("k_change_like_state", new ValueBinding<>((CheckBox) mLikeView, (CheckBox cb, Boolean isChecked) -> {
                    cb.setChecked(isChecked);
                    if (isChecked) {
                        mLottieLike.setVisibility(View.VISIBLE);
                        mLottieLike.playAnimation();
                        ViewUtils.startScaleAnimation(cb, 1.0f, 1.2f, 1.0f, 1.2f, 100, 1, 2);
                        VibratorManager.getInstance().vibrate(50, 30);
                    } else {
                        // Un-liking hides the animation, rewinds it to frame 1 and clears the
                        // box's scale animation, so the next like plays from its start.
                        mLottieLike.setVisibility(View.GONE);
                        mLottieLike.cancelAnimation();
                        mLottieLike.setFrame(1);
                        cb.clearAnimation();
                    }
                }))
                .bind("k_play_state", new ValueBinding<>(mArticleWebView, (ArticleWebView view, ArticleStateArgs stateArgs) -> {
                    // Forwards the play state to the page through the web view's "setState"
                    // handler.
                    mArticleWebView.callHandler("setState", new Object[]{stateArgs});
                }))
                .bindVmEventHandler("vme_nav_to_user_page", (Article article) -> {
                    ActivityNavigator.startUserActivity(BaseArticleDetailActivity.this, article.userInfo);
                })
                .bindVmEventHandler("vme_load_article_succeeded", (BaseArticleInfo article) -> {
                    // The null check keeps repeated load events from creating more than one
                    // detector.
                    if (mWhiteScreenDetector == null && AppContext.getInitConfig().whiteScreenDetect == 1) {
                        mWhiteScreenDetector = new WhiteScreenDetector(this, mArticleWebView);
                        mWhiteScreenDetector.setWhiteScreenHandler(() -> {
                            if (!AppContext.isRelease()) {
                                ToastUtils.showShort("检测到白屏");
                            }
                            vm().onDetectWhiteScreen();
                        });
                        mWhiteScreenDetector.startDetection();
                    }

                    getViewDelegate().showContent();
                    // More button, comment loading notice and the delayed jump to comments apply
                    // only when the rendered article is valid; the more button stays hidden on the
                    // user's own article.
                    if (vm().isRenderedArticleValid()) {
                        if (!vm().isMyArticle() && findViewById(R.id.iv_more) != null) {
                            findViewById(R.id.iv_more).setVisibility(View.VISIBLE);
                        }
                        if (!vm().isCommentsLoaded()) {
                            showLoadingOrNoComments(true, false);
                        }

                        // The extras are read when the delayed task runs, 200 ms later, so either
                        // a jump comment id above 0 or the scroll flag gives a non-smooth scroll
                        // to the comment section.
                        AppContext.getHandler().postDelayed(() -> {
                            // 滚动到评论
                            if (getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0) > 0
                                    || getIntent().getBooleanExtra(EXTRA_SCROLL_TO_COMMENT, false)) {
                                scrollToCommentSection(false);
                            }
                        }, 200);
                    }

                    // Sharing is turned off for anonymous articles only when contentType is 0; the
                    // publish-success handler turns it off for any anonymous article.
                    if (article.isAnonymous == 1 && contentType() == 0) {
                        findViewById(R.id.tv_share).setEnabled(false);
                    }

                    // Subclass hooks; the base versions do nothing.
                    tryToShowLikeGuide();
                    onLoadArticleSuccess();
                })
                .bindVmEventHandler("vme_load_article_failed", (String msg) -> {
                    // Any load failure shows the empty state; the message is not used.
                    getViewDelegate().showEmpty();
                })
                .bindVmEventHandler("vme_operation_result", (Object msg) -> {
                    ToastUtils.showShort(msg.toString());
                })
                .bindVmEventHandler("vme_publish_article_state_changed", (Article article) -> {
                    // Re-renders the changed article into the same web view.
                    ArticleWebViewManager.getInstance().renderToWebView(article, mArticleWebView);
                })
                .bindVmEventHandler("vme_publish_article_succeeded", (Article article) -> {
                    // Stores the published article's id so later reloads and stats use it.
                    getIntent().putExtra(EXTRA_ARTICLE_ID, article.id);
                    showLoadingOrNoComments(false, false);
                    getViewDelegate().showContent();
                    if (article.isAnonymous == 1) {
                        findViewById(R.id.tv_share).setEnabled(false);
                    }
                    // The toast text gets the article's score appended by SweetnessFormatter.
                    ToastUtils.showLong(SweetnessFormatter.appendSweetness("发表成功", article.score()));
                })
                .bindVmEventHandler("vme_read_to_show_comment_section", (Boolean showComment) -> {
                    // hasComment true hides the notice row; false shows the no-comments text.
                    showLoadingOrNoComments(false, showComment);

                    // The jump id is reset 250 ms later, after the scroll below, so later loads of
                    // this page do not jump again.
                    if (getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0) > 0) {
                        AppContext.getHandler().postDelayed(() -> {
                            // 清理跳转到评论页面的 flag
                            getIntent().putExtra(EXTRA_JUMP_COMMENT_ID, 0);
                        }, 250);
                        // the list starts at the jumped-to comment: bring the comment section into view
                        scrollToCommentSection(false);
                    }

                    // The scroll flag is never cleared here, so every such event with the flag set
                    // scrolls again.
                    if (getIntent().getBooleanExtra(EXTRA_SCROLL_TO_COMMENT, false)) {
                        scrollToCommentSection(false);
                    }
                });
        // Click and check listeners are set only after all bindings exist.
        setListeners();

        // Runs after every handler and listener is bound, so whatever this request raises finds
        // its handler. After recreation, reloadArticle makes the request instead.
        if (remakeAll) {
            reloadArticle();
        } else {
            vm().setArticleIdAndCommentId(articleId, jumpCommentId);
        }
    }

    protected boolean tryToShowLikeGuide() {
        return false;
    }

    protected void onLoadArticleSuccess() {
    }

    /**
     * The manager hands out a web view for the article id; its callback passes the rendered and
     * cached article to vm().onLoadArticle.
     */
    protected void setupArticleWebView(long articleId) {
        mArticleWebView = ArticleWebViewManager.getInstance()
                .obtainWebView(articleId, contentType(), (renderedArticle, cacheArticle) -> vm()
                .onLoadArticle(renderedArticle, cacheArticle));
        mArticleWebView.setRenderArticleListener(vm());

        // A reused web view may still have a parent, and addView throws IllegalStateException for
        // a child that already has one, so it is detached first.
        ViewGroup viewGroup = (ViewGroup) mArticleWebView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(mArticleWebView);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutContentContainer.addView(mArticleWebView, params);
        // Once the web view has a nonzero height the listener removes itself and makes the list
        // visible, so this runs only once.
        mArticleWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mArticleWebView.getHeight() > 0) {
                    mArticleWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mRvBinding.getObserver().setVisibility(View.VISIBLE);
                }
            }
        });
        setWebViewBackground();

        // Notifies the view model once, when the window first draws.
        ViewUtils.addOneShotDrawListener(getWindow().getDecorView(), () -> vm().onFirstDraw());

        ViewUtils.addOneShotGlobalLayoutListener(mRecyclerView, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mArticleWebView != null) {
                    // Example: screen height 2400 px, footer 150 px and header 160 px give a
                    // display height of 2090 px.
                    int displayHeight = DensityUtil.getScreenHeight() - mFooterView.getHeight();
                    if (mHeaderView != null) {
                        displayHeight -= mHeaderView.getHeight();
                    }
                    mArticleWebView.setDisplayHeight(displayHeight);
                }
            }
        });
    }

    /**
     * 设置webView背景
     */
    protected void setWebViewBackground() {
        mArticleWebView.setBackgroundColor(Color.WHITE);
    }

    /**
     * 初始化评论区（包括一些交互）
     */
    private void initCommentSection(CommentModel commentModel) {
        // Pull-to-refresh is off; load-more is on only for an article id above 0 and never while
        // the list does not fill the screen.
        SmartRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(vm().getArticleId() > 0);
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        new SmartRefreshComponent(refreshLayout, getViewDelegate(), vm())
                .bindLoadingStateWithHandler((newState, smartRefreshLayout, viewDelegate) -> {
                    switch (newState) {
                        case STATE_INIT_REFRESHING:
                        case STATE_DOWN_REFRESHING:
                            return true;
                        // Ends any refresh at once and switches the footer to its no-more-data
                        // state.
                        case STATE_NO_MORE_DATA:
                            smartRefreshLayout.finishRefresh(0);
                            smartRefreshLayout.setNoMoreData(true);
                            smartRefreshLayout.finishLoadMoreWithNoMoreData();
                            return true;
                        // Finishes whichever of refresh or load-more is running, then disables
                        // load-more.
                        case STATE_NO_DATA:
                            if (smartRefreshLayout.getState() == RefreshState.Refreshing) {
                                smartRefreshLayout.finishRefresh(0);
                            } else if (smartRefreshLayout.getState() == RefreshState.Loading) {
                                smartRefreshLayout.finishLoadMore(0);
                            }
                            smartRefreshLayout.setEnableLoadMore(false);
                            return true;
                        // Stops both, disables load-more and, if the article rendered, keeps the
                        // content visible and sets the notice text by network state.
                        case STATE_ERROR:
                            smartRefreshLayout.finishLoadMore(0);
                            smartRefreshLayout.finishRefresh(0);
                            smartRefreshLayout.setEnableLoadMore(false);
                            if (vm().isRenderedArticleValid()) {
                                viewDelegate.showContent();
                                TextView textView = mLayoutLoadingOrNoCommentsNotice.findViewById(R.id.tv_no_comments);
                                if (textView != null) {
                                    boolean hasNetwork = NetworkUtil.isNetworkAvailable(getApplicationContext());
                                    textView.setText(hasNetwork ? "发生异常,评论加载失败" : "网络异常,点击重试");
                                }
                                return true;
                            }
                            return false;
                        default:
                            return false;
                    }
                });

        mRecyclerView = findViewById(R.id.rv_list);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        // Tapping the header scrolls the list back to the top.
        mHeaderView = findViewById(R.id.layout_header);
        ViewUtils.bindScrollToTopOnClick(mHeaderView, mRecyclerView);
        mFooterView = findViewById(R.id.layout_footer);

        LayoutInflater inflater = getLayoutInflater();
        // The headers are inflated with the list as parent but not attached; their order in the
        // builder puts the article at position 0 and the comment header at position 1, which
        // scrollToCommentSection relies on.
        View headerView = inflater.inflate(R.layout.qx_layout_article_content_container, mRecyclerView, false);
        mLayoutContentContainer = headerView.findViewById(R.id.layout_content_container);

        View commentHeaderView = inflater.inflate(R.layout.qx_layout_article_comment_header, mRecyclerView, false);
        mViewCommentHeader = commentHeaderView.findViewById(R.id.view_comment_header);

        View commentInputHeaderView = inflater.inflate(R.layout.qx_layout_article_comment_input_header, mRecyclerView, false);
        TextView tvInput = commentInputHeaderView.findViewById(R.id.input_header_tv);
        // Rounds the input hint's corners with an 18 dp radius.
        DrawableUtils.roundCorners(tvInput, DensityUtil.dp2px(18f));
        mViewCommentInputHeader = commentInputHeaderView.findViewById(R.id.view_comment_input_header);
        ViewUtils.setThrottledClickListener(mViewCommentInputHeader, v -> {
            showPublishCommentDialog();
        });
        mInputHeaderIdentityView = commentInputHeaderView.findViewById(R.id.iv_input_header_avatar);
        // The input bar is shown only to logged-in users; the login and logout events toggle it
        // later.
        if (UserSession.getInstance().isLoggedIn()) {
            AvatarUtils.loadAvatar(mInputHeaderIdentityView, UserSession.getInstance().getUser());
            mViewCommentInputHeader.setVisibility(View.VISIBLE);
        } else {
            mViewCommentInputHeader.setVisibility(View.GONE);
        }

        View loadingOrNoCommentsNoticeView = inflater.inflate(R.layout.qx_layout_article_loading_or_no_comments_notice, mRecyclerView, false);
        mLayoutLoadingOrNoCommentsNotice = loadingOrNoCommentsNoticeView.findViewById(R.id.layout_loading_or_no_comments_notice);
        // Retries only after a failed comment load, showing the spinner before refresh is called.
        ViewUtils.setThrottledClickListener(mLayoutLoadingOrNoCommentsNotice, v -> {
            if (vm().isCommentsLoadFailed()) {
                showLoadingOrNoComments(true, false);
                vm().refresh();
            }
        });
        mRvBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addHeaderView(headerView, true)
                .addHeaderView(commentHeaderView, true)
                .addHeaderView(commentInputHeaderView, true)
                .addHeaderView(loadingOrNoCommentsNoticeView, true)
                .addItemBinder(new CommentItem(commentModel, false, true, action -> {
                    setDelayAction(LoginHelper.runAfterLogin(BaseArticleDetailActivity.this, aBoolean -> action.run(aBoolean)));
                }))
                .setClickHandler(null, (ListItemViewEventHandler<Comment>) (eventName, position, item, extra, view) -> {
                    setDelayAction(LoginHelper.runAfterLogin(BaseArticleDetailActivity.this,
                            isLoggedIn -> commentModel.prepareReplyToComment(item, position, null)));
                })
                .setLongClickHandler(null, (ListItemViewEventHandler<Comment>) (eventName, position, item, extra, view) -> {
                    commentModel.prepareReportComment(item);
                })
                .build();
        // Binds the list data under the key dataList, starting from an empty list.
        vm().bind("dataList", Collections.emptyList(), mRvBinding);

        // A reply request opens the publish dialog with the reply data.
        vm().bindVmEventHandler("vme_reply_comment", (PublishCommentViewModel.PublishCommentData data) -> {
            showPublishCommentDialog(data);
        })
                .bindVmEventHandler("vme_pub_comment_finished", (Comment data) -> ToastUtils.showLong(SweetnessFormatter.appendSweetness("发布评论成功", data.score())))
                .bindVmEventHandler("vme_pub_comment_failed", (PublishCommentViewModel.PublishCommentData data) -> Toast.makeText(BaseArticleDetailActivity.this, "发表评论失败", Toast.LENGTH_SHORT).show())
                .bindVmEventHandler("vme_prepare_to_report_comment", (Comment comment) -> {
                    showCommentOptionDialog(comment);
                })
                .bindVmEventHandler("vme_user_login", new VmEventHandler<BaseArticleInfo>() {
                    // On login or logout the input bar is updated and the article re-rendered for
                    // the new user state.
                    @Override
                    public void onEvent(BaseArticleInfo article) {
                        if (mViewCommentInputHeader != null) {
                            AvatarUtils.loadAvatar(mInputHeaderIdentityView, UserSession.getInstance().getUser());
                            mViewCommentInputHeader.setVisibility(View.VISIBLE);
                        }
                        ArticleWebViewManager.getInstance().renderToWebView(article, mArticleWebView);
                    }
                })
                .bindVmEventHandler("vme_user_logout", new VmEventHandler<BaseArticleInfo>() {
                    @Override
                    public void onEvent(BaseArticleInfo article) {
                        if (mViewCommentInputHeader != null) {
                            mViewCommentInputHeader.setVisibility(View.GONE);
                        }
                        ArticleWebViewManager.getInstance().renderToWebView(article, mArticleWebView);
                    }
                });
    }

    /**
     * isLoading true shows the spinner, hides the text and shows the row; false with no comments
     * shows the text; false with comments hides the row. The comment header is shown in every
     * case.
     */
    private void showLoadingOrNoComments(boolean isLoading, boolean hasComment) {
        mLayoutLoadingOrNoCommentsNotice.findViewById(R.id.tv_no_comments).setVisibility((isLoading || hasComment) ? View.GONE : View.VISIBLE);
        mLayoutLoadingOrNoCommentsNotice.findViewById(R.id.pb_loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if (isLoading || !hasComment) {
            mLayoutLoadingOrNoCommentsNotice.setVisibility(View.VISIBLE);
        } else {
            mLayoutLoadingOrNoCommentsNotice.setVisibility(View.GONE);
        }
        mViewCommentHeader.setVisibility(View.VISIBLE);
    }

    /**
     * With null data the reply targets the article and uses the article id; otherwise it targets a
     * comment and uses data.parentId.
     */
    private void showPublishCommentDialog(@Nullable PublishCommentViewModel.PublishCommentData data) {
        String replyTarget;
        long commentId;
        if (data == null) {
            replyTarget = "article";
            commentId = vm().getArticleId();
        } else {
            replyTarget = "comment";
            commentId = data.parentId;
        }
        // The enter and cancel stats share one reply_target, so each cancel can be matched to its
        // opening.
        StatUtil.event("post_detail", "enter_answer")
                .putLong("post_id", vm().getArticleId())
                .putString("reply_target", replyTarget)
                .commit();

        // A reply to a comment gets a hint made of the reply label and data.source; a reply to the
        // article gets none.
        mPublishCommentDialog = PublishCommentDialog.newInstance(
                7,
                replyTarget,
                commentId,
                data != null ? "回复" + data.source : null,
                true);
        // When data is null the provider builds fresh data for the article on each call.
        mPublishCommentDialog.setPublishCommentDataProvider(() -> data != null ?
                data : new PublishCommentViewModel.PublishCommentData(7, vm().getArticleId()));
        mPublishCommentDialog.setCallbackProvider(() -> vm());
        mPublishCommentDialog.setOnCancelListener((v) -> {
            StatUtil.event("post_detail", "cancel_answer")
                    .putLong("post_id", vm().getArticleId())
                    .putString("reply_target", replyTarget)
                    .commit();
        });
        mPublishCommentDialog.showFragment(getSupportFragmentManager());
    }

    @Override
    protected void onStart() {
        super.onStart();
        vm().resetStartTsWhenBringToTop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Visible ratio is the visible bottom edge over the web view height, capped at 1; e.g.
        // height 5000 px and bottom 2000 px give 0.4. A negative bottom counts as 1, and a zero
        // height skips the stat, which also avoids dividing by zero.
        mArticleWebView.getLocalVisibleRect(mTempRect);
        if (mArticleWebView.getHeight() > 0) {
            float visibleRatio = mTempRect.bottom >= 0 ? Math.min(1, (float) mTempRect.bottom / mArticleWebView.getHeight()) : 1;
            vm().statArticleReadEnd(visibleRatio);
        }
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        Map<String, String> params = super.statPageShowPublicParams();
        // Reads the id from the intent, so after publishing it reports the new article id.
        params.put("post_id", String.valueOf(getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0)));
        params.put("type", String.valueOf(7));
        params.put("detail_from", getIntent().getStringExtra(EXTRA_ARTICLE_FROM));
        return params;
    }

    /**
     * Used after recreation and on an error-view tap: hides the comment notice and header,
     * re-renders into the existing web view with no callback, shows loading and requests the
     * article and comments again.
     */
    private void reloadArticle() {
        long articleId = getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0);
        long reportCommentId = getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0);
        mLayoutLoadingOrNoCommentsNotice.setVisibility(View.GONE);
        mViewCommentHeader.setVisibility(View.GONE);
        ArticleWebViewManager.getInstance().renderArticle(articleId, contentType(), mArticleWebView, null);
        getViewDelegate().showLoading();
        vm().setArticleIdAndCommentId(articleId, reportCommentId);
    }

    private void setListeners() {
        // Rounded 16 dp background for the comment prompt in the footer.
        Drawable commentBgDrawable = DrawableUtils.createSolidDrawable(getResources().getColor(R.color.default_background1), DensityUtil.dp2px(16f));
        TextView tvPrepareComment = findViewById(R.id.tv_prepare_comment);
        tvPrepareComment.setBackground(commentBgDrawable);
        ViewUtils.setThrottledClickListener(tvPrepareComment, v -> showPublishCommentDialog());

        ((CheckBox) findViewById(R.id.cb_like_count)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a user press acts; setChecked calls from the bindings also fire this listener
            // but are not pressed.
            if (buttonView.isPressed()) {
                GuideManager.getInstance().dismissLikeGuide();

                // A logged-out user's tap is undone at once; after login the like is sent, and the
                // box is reverted if likeArticle returns false.
                if (!UserSession.getInstance().isLoggedIn()) {
                    buttonView.setChecked(false);
                }
                setDelayAction(LoginHelper.runAfterLogin(BaseArticleDetailActivity.this, aBoolean -> {
                    if (!vm().likeArticle(isChecked)) {
                        buttonView.setChecked(!isChecked);
                    }
                }));
            }
        });
        // Tapping the comment count scrolls smoothly to the comment section.
        ViewUtils.setThrottledClickListener(findViewById(R.id.tv_comment_count), v -> scrollToCommentSection(true));
        // Sharing opens only after the article rendered.
        findViewById(R.id.tv_share).setOnClickListener(v -> {
            if (vm().isRenderedArticleValid()) {
                vm().statShareClick();
                ShareActivity.openShareActivity(BaseArticleDetailActivity.this, vm().createArticleShareInfo(), true);
            }
        });
        initHeaderView();
    }

    /**
     * Needs a valid rendered article; records the click, jumps to the comments, then after login
     * opens the dialog for a reply to the article.
     */
    private void showPublishCommentDialog() {
        if (!vm().isRenderedArticleValid()) {
            return;
        }
        vm().statCommentClick();
        scrollToCommentSection(false);
        setDelayAction(LoginHelper.runAfterLogin(this, aBoolean -> showPublishCommentDialog(null)));
    }

    protected void initHeaderView() {
        ViewUtils.setThrottledClickListener(findViewById(R.id.iv_more), view -> {
            // Popup item 0 asks for a report reason; item 1 asks to confirm the ban, then closes
            // the page.
            PopupItem[] items = {new PopupItem<>(getString(R.string.report), null),
                    new PopupItem<>(getString(R.string.ban), null)};
            SimplePopupWindow window = new SimplePopupWindow(BaseArticleDetailActivity.this, items);
            window.setItemClickListener((position, data) -> {
                switch (position) {
                    case 0:
                        DialogHelper.show(BaseArticleDetailActivity.this, (dialog, reason) -> {
                            vm().reportArticle(reason);
                        });
                        break;
                    case 1:
                        DialogUtils.newCommonDialog(BaseArticleDetailActivity.this).setMessage(getBanDialogMessage()).setPositiveListener((dialog, which) -> {
                            vm().ban();
                            finish();
                        }).create().show();
                        break;
                    default:
                        break;
                }
            });
            window.show(view);
        });
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }

    private void showCommentOptionDialog(final Comment comment) {
        // Menu item 0 asks for a report reason; item 1 copies the comment text to the clipboard.
        new MenuDialog(this).addItems(MenuDialog.reportItem, MenuDialog.copyItem)
                .setOnItemClickListener((position, item) -> {
                    switch (position) {
                        case 0:
                            DialogHelper.show(BaseArticleDetailActivity.this, (dialog, reason) -> {
                                vm().reportComment(comment.id, reason);
                            });
                            break;
                        case 1:
                            ClipboardUtils.copyToClipboard(BaseArticleDetailActivity.this, comment.content, true);
                            break;
                        default:
                    }
                }).show();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        GuideManager.getInstance().dismissLikeGuide();
        // A web view still at zero height means the user leaves without the article ever laying
        // out, which is reported with whether the set-article event was registered.
        if (mArticleWebView.getHeight() <= 0) {
            vm().onExitWithBlank(mArticleWebView.isSetArticleEventRegistered());
        }

        // Listeners are cleared before the web view returns to the manager for reuse.
        mArticleWebView.clearListeners();
        ArticleWebViewManager.getInstance().recycleWebView(mArticleWebView);
        if (mWhiteScreenDetector != null) {
            mWhiteScreenDetector.stopDetection();
        }
    }

    /**
     * If the article row is still the first visible row, its bottom edge (height plus top) is the
     * distance to the comment header; otherwise the list jumps to position 1, the comment header.
     */
    private void scrollToCommentSection(boolean smooth) {
        RecyclerView recyclerView = mRvBinding.getObserver();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager.findFirstVisibleItemPosition() == 0) {
            View firstChild = recyclerView.getChildAt(0);
            int scrollToRemainDistance = firstChild.getHeight() + firstChild.getTop();
            // 先直接跳到距评论区 1500dp 处，再滚动剩余的距离
            int articleRemainMinHeight = DensityUtil.dp2px(1500f);
            // Example: at 3 px per dp the limit is 4500 px; an article row 12000 px high with top
            // at -1000 gives 11000 px, so the list jumps 6500 px and then scrolls the last 4500
            // px.
            if (scrollToRemainDistance > articleRemainMinHeight) {
                recyclerView.scrollBy(0, scrollToRemainDistance - articleRemainMinHeight);
                scrollToRemainDistance = articleRemainMinHeight;
            }
            if (smooth) {
                recyclerView.smoothScrollBy(0, scrollToRemainDistance);
            } else {
                recyclerView.scrollBy(0, scrollToRemainDistance);
            }
        } else {
            if (smooth) {
                recyclerView.smoothScrollToPosition(1);
            } else {
                recyclerView.scrollToPosition(1);
            }
        }
    }

    @Override
    public void onErrorClick(View view) {
        // The error view reloads the article and comments without recreating the page.
        reloadArticle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the web view's saying-click listener when the page is destroyed.
        if (mArticleWebView != null) {
            mArticleWebView.clearOnSayingClickListener();
        }
    }
}
