/*
 * Shows an audio article and its comments in one RecyclerView: a header view holds the article
 * content, and comment rows follow it. onCreate works out the article id, type and jump-comment id
 * from a Parcelable extra, plain extras or the launch URI, and hands them to the view model. It
 * then registers value bindings, the comment list binding, view-model event handlers, click
 * listeners, the scroll-driven header bar and the keyword bubbles, and calls vm().refresh() last.
 * The view model pushes values under string keys and fires named events that these bindings and
 * handlers apply to views. Most user actions go back to it through a login gate built with
 * setDelayAction(LoginHelper.loginThen(...)).
 */
package com.draratro.android.audio.view;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.TextBindings;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.statusbar.util.StatusBarUtil;
import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.weltezo.android.dialog.DialogHelper;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.MiscUtils;
import com.weltezo.android.util.ResourceColorUtils;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.valuebinding.AvatarImageBinding;
import com.weltezo.android.widget.SimpleParticleView;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.widget.FollowButton;
import com.draratro.android.widget.NicknameGenderView;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.audio.viewmodel.AudioDetailViewModel;
import com.draratro.android.comment.CommentItem;
import com.draratro.android.comment.PublishCommentDialog;
import com.draratro.android.comment.PublishCommentViewModel;
import com.draratro.android.manager.VibratorManager;
import com.draratro.android.module.sweetness.SweetnessFormatter;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.pojo.AudioArticleInfo;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.ClipboardUtils;
import com.draratro.android.utils.ImageLoaders;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;
import com.gallavik.pin.module.share.ShareActivity;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 语音文章页面。
 * <p>
 * 包括语音内容详情和评论两部分。
 */
@PageName("audio_detail")
@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class AudioDetailActivity extends WeltezoBaseActivity<AudioDetailViewModel> {
  /**
   * Parcelable {@link AudioDetail} of the article
   */
  public static final String EXTRA_AUDIO_DETAIL = "audioDetail";
  /**
   * Long extra read only when no Parcelable detail is present; 0 counts as absent and makes
   * onCreate fall back to the URI query.
   */
  public static final String EXTRA_AUDIO_DETAIL_ID = "id";
  /**
   * Int extra for the article type; it defaults to 0 when missing.
   */
  public static final String EXTRA_AUDIO_ARTICLE_TYPE = "type";
  /**
   * Id of a comment to jump to; the vme_comment_list_loaded handler checks this extra and then
   * overwrites it after 200 ms.
   */
  public static final String EXTRA_JUMP_COMMENT_ID = "jumpCommentId";
  /**
   * Holds the inflated header at adapter position 0 and comments from position 1 on;
   * scrollToCommentSection depends on that layout.
   */
  private RecyclerView mRvList;
  /**
   * Floating keyword bubbles; fed by vme_audio_article_loaded and paused, resumed and stopped with
   * the activity lifecycle.
   */
  private SimpleParticleView mSimpleParticleView;
  /**
   * Replaced by a new dialog instance on every call to showPublishCommentDialog.
   */
  private PublishCommentDialog mPublishCommentDialog;
  /**
   * Shown and played only when k_change_like_state delivers true, and hidden and rewound when it
   * delivers false.
   */
  private LottieAnimationView mLottieLike;
  private View mLikeView;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* 设置状态栏颜色 */
    StatusBarUtil.setDarkMode(this, false);
    Intent intent = getIntent();

    // Zero means "not given" for all three values. A Parcelable AudioDetail wins; otherwise plain
    // extras are used, and the URI query is consulted only if the id extra is still 0.
    long articleId = 0L;
    long jumpCommentId = 0L;
    int articleType = 0;
    AudioDetail audioDetail = intent.getParcelableExtra(EXTRA_AUDIO_DETAIL);
    if (audioDetail != null) {
      articleId = audioDetail.id;
      articleType = audioDetail.bizType;
      // Passes the full detail to the view model right away; on this path jumpCommentId stays 0.
      vm().setAudioDetail(audioDetail);
    } else {
      articleId = intent.getLongExtra(EXTRA_AUDIO_DETAIL_ID, 0);
      jumpCommentId = intent.getLongExtra(EXTRA_JUMP_COMMENT_ID, 0);
      articleType = getIntent().getIntExtra(EXTRA_AUDIO_ARTICLE_TYPE, 0);
      if (articleId == 0) {
        // A malformed URI is only logged. Any value assigned before the failing call is kept; for
        // example, if parsing the id throws, articleId stays 0.
        try {
          Uri data = intent.getData();
          articleId = MiscUtils.getQueryLong(data, "id");
          articleType = MiscUtils.getQueryInt(data, "type");
          jumpCommentId = MiscUtils.getQueryLong(data, "jumpCommentId");
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }
    // Called on every path, even when no id could be resolved and articleId is still 0.
    vm().setAudioDetailIdAndJumpCommentId(articleId, jumpCommentId, articleType);
    mRvList = findViewById(R.id.rv_list);
    // With no item animator, comment inserts and changes appear without animation.
    mRvList.setItemAnimator(null);
    mRvList.setLayoutManager(new LinearLayoutManager(this));
    mRvList.setHasFixedSize(true);
    mRvList.setVisibility(View.VISIBLE);

    // Inflated with the list as parent only for layout params and not attached; the comment list
    // binding adds it as the list header.
    View headerView =
        getLayoutInflater().inflate(R.layout.qx_layout_audio_detail_content, mRvList, false);
    bindViews(headerView);

    // Uses the same type, id and jump id as the view model, and routes comment actions to the view
    // model as its listener.
    CommentModel commentList = new CommentModel(articleType, articleId, jumpCommentId);
    commentList.setActionListener(vm());
    createCommentListBinding(headerView, commentList);
    bindHandlers(headerView, commentList);

    setListeners();
    setupHeaderBarFadeIn(headerView);
    setupSimpleParticleViewForKeywords();
    // Called after every binding and handler above has been registered.
    vm().refresh();
    // A tap on the top header bar scrolls the list back to its first item.
    ViewUtils.bindScrollToTopOnClick(findViewById(R.id.layout_header), mRvList);

    mLikeView = findViewById(R.id.cb_like_count);
    mLottieLike = findViewById(R.id.lottie_like);
  }

  /**
   * The binder reuses a recycled bubble view or inflates layout_bubble and sets its text. Keywords
   * of up to 3 characters get no padding, and longer ones get 6 dp on each side; for example "abc"
   * has none and "abcd" gets 6 dp left and right.
   */
  private void setupSimpleParticleViewForKeywords() {
    // Converted to pixels once and captured by the binder lambda.
    final int paddingDp = DensityUtil.dp2px(6);
    mSimpleParticleView = findViewById(R.id.simple_particle_view);
    mSimpleParticleView.setParticleItemViewBinder(
        (SimpleParticleView.ParticleItemViewBinder<String>)
            (convertView, data) -> {
              if (convertView == null) {
                convertView =
                    getLayoutInflater().inflate(R.layout.layout_bubble, mSimpleParticleView, false);
              }
              if (data.length() <= 3) {
                convertView.setPadding(0, 0, 0, 0);
              } else {
                convertView.setPadding(paddingDp, 0, paddingDp, 0);
              }
              ((TextView) convertView).setText(data);
              return convertView;
            });
  }

  /**
   * 1. 在大图上滑动时，浮层的背景为透明状态；
   * 2. 小图上滑动时，浮层的背景变为实色，且浮层的投影为灰色；
   */
  private void setupHeaderBarFadeIn(final View headerView) {
    View topView = findViewById(R.id.view_cover_mask);
    View headerBarContainer = findViewById(R.id.layout_header);
    TextView tvTitle = findViewById(R.id.tv_header_bar_title);
    ImageButton btnClose = findViewById(R.id.iv_back);
    ImageButton ivMore = findViewById(R.id.iv_more);
    View divider = findViewById(R.id.view_header_divider);
    View headerViewContentView = headerView.findViewById(R.id.layout_content);
    mRvList.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrolled(
              @NonNull RecyclerView recyclerView, int dx,
              int dy) {
            // True once the content block has scrolled above the top of the list. For example, a
            // header top of -300 plus a content top of 250 gives -50, so the bar switches to
            // solid.
            boolean bigPictureScrollToSmall =
                headerView.getTop() + headerViewContentView.getTop() < 0;
            // The title's visibility doubles as the current bar state, so each switch happens once
            // per crossing rather than on every scroll event.
            if (bigPictureScrollToSmall && tvTitle.getVisibility() == View.GONE) {
              topView.setBackgroundColor(Color.WHITE);

              headerBarContainer.setBackgroundColor(Color.WHITE);
              tvTitle.setVisibility(View.VISIBLE);
              divider.setVisibility(View.VISIBLE);
              int iconTint = ResourceColorUtils.getColor(R.color.default_text2);
              btnClose.setColorFilter(iconTint);
              ivMore.setColorFilter(iconTint);

              // Fades both the header bar and the cover mask from fully transparent to opaque over
              // 200 ms.
              ValueAnimator alphaAnim = ValueAnimator.ofFloat(0f, 1f);
              alphaAnim.setDuration(200);
              alphaAnim.addUpdateListener(
                  animation -> {
                    float value = animation.getAnimatedFraction();
                    headerBarContainer.setAlpha(value);
                    topView.setAlpha(value);
                  });
              alphaAnim.start();
              // The bar is now white, so the status bar switches to dark icons.
              StatusBarUtil.setDarkMode(AudioDetailActivity.this, true);
            } else if (!bigPictureScrollToSmall && tvTitle.getVisibility() == View.VISIBLE) {
              // Switching back has no fade: the backgrounds become transparent, and the alpha set
              // by the earlier animation stays as it is.
              topView.setBackgroundColor(Color.TRANSPARENT);

              headerBarContainer.setBackgroundColor(Color.TRANSPARENT);
              tvTitle.setVisibility(View.GONE);
              divider.setVisibility(View.GONE);
              btnClose.setColorFilter(null);
              ivMore.setColorFilter(null);
              StatusBarUtil.setDarkMode(AudioDetailActivity.this, false);
            }
          }
        });
  }

  private void bindHandlers(View headerView, CommentModel commentList) {
    // Each bindVmEventHandler key reacts to the view-model event of that name. Each bindViewEvent
    // forwards a view's click to the view model as the named event.
    vm().bindVmEventHandler(
            "vme_reply_comment",
            (VmEventHandler<PublishCommentViewModel.PublishCommentData>) this::showPublishCommentDialog)
        .bindVmEventHandler(
            "vme_pub_comment_finished",
            (VmEventHandler<Comment>)
                comment -> {
                  // Appends the sweetness score from the new comment to the toast. It also hides
                  // the loader and the "no comments" view, because at least one comment now
                  // exists.
                  ToastUtils.showLong(SweetnessFormatter.appendSweetness("发布评论成功", comment.score()));
                  headerView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                  headerView.findViewById(R.id.tv_no_comments).setVisibility(View.GONE);
                })
        .bindVmEventHandler(
            "vme_pub_comment_failed",
            (VmEventHandler<PublishCommentViewModel.PublishCommentData>)
                data -> Toast.makeText(this, "发表评论失败", Toast.LENGTH_SHORT).show())
        .bindVmEventHandler(
            "vme_prepare_to_report_comment",
            (VmEventHandler<Comment>) this::showCommentOptionDialog)
        .bindViewEvent(
            "ve_play_or_pause_audio",
            headerView.findViewById(R.id.iv_play_or_pause),
            ViewEvents.CLICK)
        .bindViewEvent(
            "ve_avatar_clicked",
            headerView.findViewById(R.id.iv_avatar_icon),
            ViewEvents.CLICK)
        .bindVmEventHandler(
            "vme_operation_result", value -> ToastUtils.showShort(value.toString()))
        .bindVmEventHandler(
            "vme_audio_play_state_changed",
            (VmEventHandler<Boolean>)
                event -> {
                  headerView.findViewById(R.id.iv_play_or_pause).setSelected(event);
                })
        .bindVmEventHandler(
            "vme_nav_to_user_page",
            (VmEventHandler<User>) user -> ActivityNavigator.startUserActivity(this, user))
        .bindVmEventHandler("vme_banded", event -> finish())
        .bindVmEventHandler("vme_publish_audio_article_start",
            (VmEventHandler<AudioDetail>) audioDetail -> {
              // Anonymous articles cannot be shared; the same check runs again when the article
              // has loaded.
              if (audioDetail.isAnonymous == 1) {
                findViewById(R.id.tv_share).setEnabled(false);
              }
            })
        .bindVmEventHandler(
            "vme_audio_article_loaded",
            (VmEventHandler<AudioDetail>) audioDetail -> {
              // Switches the page from the loading or error state to content.
              getViewDelegate().showContent();

              // Hidden here; the k_follow_status and k_user_id bindings set its visibility again
              // when they receive values.
              View followBtn = headerView.findViewById(R.id.tv_follow);
              followBtn.setVisibility(View.GONE);
              // The more menu is shown only for article type 13 when the logged-in user is not the
              // author.
              if (vm().getAudioArticleType() == 13 &&
                  (UserSession.getInstance().getUserId() != audioDetail.userInfo.userId)) {
                findViewById(R.id.iv_more).setVisibility(View.VISIBLE);
              }
              List<String> keywords = audioDetail.keywords;
              if (keywords != null && !keywords.isEmpty()) {
                // At most 3 bubbles animate at once: 5 keywords give 3, and 2 keywords give 2.
                mSimpleParticleView.setMaxConcurrentAnimatingItem(Math.min(3, keywords.size()));
                mSimpleParticleView.setDataList(keywords);
              }

              if (audioDetail.isAnonymous == 1) {
                findViewById(R.id.tv_share).setEnabled(false);
              }
            })
        .bindVmEventHandler(
            "vme_failed_to_load_comment_list",
            (VmEventHandler<Boolean>)
                hasData -> {
                  // A failed load shows the same "no comments" view as an empty list.
                  headerView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                  headerView.findViewById(R.id.tv_no_comments).setVisibility(View.VISIBLE);
                })
        .bindVmEventHandler(
            "vme_comment_list_loaded",
            (VmEventHandler<Boolean>)
                hasData -> {
                  headerView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                  headerView
                      .findViewById(R.id.tv_no_comments)
                      .setVisibility(hasData ? View.GONE : View.VISIBLE);
                  // Reads the intent extra only. Once it has been overwritten after 200 ms, later
                  // list loads skip this block, and commenting is enabled on the model once.
                  if (getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0) > 0) {
                    AppContext.getMainHandler().postDelayed(() -> {
                      getIntent().putExtra(EXTRA_JUMP_COMMENT_ID, 0);
                    }, 200);
                    commentList.setCommentEnabled(true);
                  }
                });
  }

  /**
   * 为评论列表创建指定的值绑定关系，包括了刷新布局、加载状态（加载失败或没有数据时的处理）、列表项的绘制和事件绑定。
   */
  private void createCommentListBinding(View headerView, CommentModel commentList) {
    SmartRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
    // Pull-to-refresh is off, and load-more does not trigger while the comments do not fill the
    // screen.
    refreshLayout.setEnableRefresh(false);
    refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
    SmartRefreshComponent listRefreshComponent =
        new SmartRefreshComponent(refreshLayout, getViewDelegate(), vm());
    // Loading states show the page loading view. Error stops any refresh or load-more animation
    // without delay and disables load-more. No-data finishes whichever of refresh or load-more is
    // running. No-more-data finishes a running refresh, marks the end and finishes load-more.
    listRefreshComponent.bindLoadingStateWithHandler(
        (state, srl, vd) -> {
          switch (state) {
            case STATE_DOWN_REFRESHING:
            case STATE_INIT_REFRESHING:
              getViewDelegate().showLoading();
              return true;
            case STATE_ERROR:
              srl.finishLoadMore(0);
              srl.finishRefresh(0);
              srl.setEnableLoadMore(false);
              return false;
            case STATE_NO_DATA:
              if (srl.getState() == RefreshState.Refreshing) {
                srl.finishRefresh(0);
              } else if (srl.getState() == RefreshState.Loading) {
                srl.finishLoadMore(0);
              }
              srl.setEnableLoadMore(false);
              return true;
            case STATE_NO_MORE_DATA:
              if (listRefreshComponent.isRefreshing()) {
                srl.finishRefresh();
                srl.setNoMoreData(true);
              }
              srl.finishLoadMoreWithNoMoreData();
              return true;
            default:
              break;
          }
          return false;
        });
    // The header is the first adapter item, and CommentItem draws each comment. A tap prepares a
    // reply, passing the comment and its position, after login; a long press prepares a report
    // without a login check.
    RecyclerViewBinding listBinding =
        new RecyclerViewBinding.Builder()
            .setRecyclerView(mRvList)
            .addHeaderView(headerView, true)
            .addItemBinder(
                new CommentItem(
                    commentList, false, true,
                    action -> setDelayAction(LoginHelper.loginThen(this, action::run))))
            .setClickHandler(
                null,
                (ListItemViewEventHandler<Comment>)
                    (viewEventSource, position, comment, extra1, extra2) ->
                        setDelayAction(
                            LoginHelper.loginThen(
                                this, ok -> commentList.prepareReplyToComment(comment, position, null))))
            .setLongClickHandler(
                null,
                (ListItemViewEventHandler<Comment>)
                    (viewEventSource, position, comment, extra1, extra2) ->
                        commentList.prepareReportComment(comment))
            .build();
    // The list starts empty under the "dataList" key, and the view model replaces it with the
    // loaded comments.
    vm().bind("dataList", Collections.emptyList(), listBinding);
  }

  private void bindViews(View headerView) {
    // Each key ties a view to a value published by the view model. TextBindings only set text, so
    // k_title fills the body title and k_hidden_title fills the header-bar title shown after
    // scrolling.
    vm().bind("k_title", TextBindings.of(headerView.findViewById(R.id.tv_title)))
        .bind("k_hidden_title", TextBindings.of(findViewById(R.id.tv_header_bar_title)))
        .bind("k_avatar", new AvatarImageBinding(headerView.findViewById(R.id.iv_avatar_icon)))
        .bind(
            "k_user",
            new ValueBinding<NicknameGenderView, User>(
                headerView.findViewById(R.id.nickname_gender),
                (nicknameView, valueEx) -> nicknameView.setNicknameAndGender(valueEx)))
        .bind("k_time", TextBindings.of(headerView.findViewById(R.id.tv_time)))
        .bind(
            "k_desc",
            new ValueBinding<TextView, String>(
                headerView.findViewById(R.id.tv_desc), null, null,
                (textView, info) -> {
                  // A null or empty description hides the view instead of showing blank text.
                  if (TextUtils.isEmpty(info)) {
                    textView.setVisibility(View.GONE);
                  } else {
                    textView.setText(info);
                  }
                }))
        .bind(
            "k_tag_list",
            new ValueBinding<RecyclerViewBinding, List<HashTagInfo>>(
                createTagListBinding(headerView.findViewById(R.id.rv_tag_list)), null, null,
                (rvBinding, valueEx) -> {
                  // With no hashtags the whole tag list is hidden.
                  if (valueEx == null || valueEx.isEmpty()) {
                    rvBinding.getObserver().setVisibility(View.GONE);
                  } else {
                    rvBinding.setValue(valueEx);
                  }
                }))
        .bind("k_audio_duration", TextBindings.of(headerView.findViewById(R.id.tv_audio_duration)))
        .bind("k_audio_play_progress", TextBindings.of(headerView.findViewById(R.id.tv_audio_progress)))
        .bind(
            "k_comment_count",
            new ValueBinding<TextView, Integer>(
                findViewById(R.id.tv_comment_count),
                (textView, data) ->
                    textView.setText("评论" + (data > 0 ? String.valueOf(data) : ""))))
        .bind(
            "k_share_count",
            new ValueBinding<TextView, Integer>(
                findViewById(R.id.tv_share),
                (textView, data) ->
                    textView.setText("分享" + (data > 0 ? String.valueOf(data) : ""))))
        .bind("k_like_count", new ValueBinding<CheckBox, Integer>(
            findViewById(R.id.cb_like_count),
            (box, value) -> {
              box.setText("喜欢" + (value > 0 ? String.valueOf(value) : ""));
            }))
        .bind(
            "k_like_state",
            new ValueBinding<CheckBox, Boolean>(
                findViewById(R.id.cb_like_count), (box, like) -> box.setChecked(like)))
        .bind("k_change_like_state", new ValueBinding<CheckBox, Boolean>(
            findViewById(R.id.cb_like_count), (box, Like) -> {
              // Used for like changes that should animate: checking plays the Lottie heart, pulses
              // the box's scale and vibrates; unchecking hides the heart and rewinds it to frame
              // 1.
              box.setChecked(Like);
              if (Like) {
                mLottieLike.setVisibility(View.VISIBLE);
                mLottieLike.playAnimation();
                ViewUtils.startScaleAnimation(box, 1.0f, 1.2f, 1.0f, 1.2f, 100L, 1, 2);
                VibratorManager.getInstance().vibrate(50L, 30);
              } else {
                mLottieLike.setVisibility(View.GONE);
                mLottieLike.cancelAnimation();
                mLottieLike.setFrame(1);
                box.clearAnimation();
              }
            }
        ))
        .bind(
            "k_follow_status", new ValueBinding<FollowButton, Integer>(headerView.findViewById(R.id.tv_follow),
                (button, value) -> {
                  // Status 0 shows the button and lets it stay enabled after a follow; any other
                  // status keeps it disabled after following. In both cases the status is then
                  // applied.
                  if (value == 0) {
                    button.setVisibility(View.VISIBLE);
                    button.disableAfterFollowed(false);
                  } else {
                    button.disableAfterFollowed(true);
                  }
                  button.setStatus(value);
                }))
        .bind(
            "k_user_id", new ValueBinding<FollowButton, Long>(headerView.findViewById(R.id.tv_follow),
                (button, value) -> {
                  // The follow action runs only after login and is given the author's user id from
                  // this binding.
                  button.setFollowContext(
                      action -> setDelayAction(
                          LoginHelper.loginThen(this, ok -> action.run())), value, 3,
                      pageName(), "follow_click");
                  button.disableAfterFollowed(true);
                  button.disableAfterFollowed(true);
                  // Hidden on the user's own article.
                  button.setVisibility(vm().isMyAudioArticle() ? View.GONE : View.VISIBLE);
                }))
        .bind("k_audio_duration_image", new ValueBinding<AudioProgressView, Long>(
            headerView.findViewById(R.id.view_audio_playing_progress), null, null,
            (imageProgressView, audioDuration) -> {
              // The progress view takes its maximum from the audio duration and its current value
              // from k_audio_play_progress_image.
              imageProgressView.setMaxProgress(audioDuration);
            }))
        .bind("k_audio_play_progress_image", new ValueBinding<AudioProgressView, Long>(
            headerView.findViewById(R.id.view_audio_playing_progress), null, null,
            (imageProgressView, audioCurrentProgress) -> {
              imageProgressView.setCurrentProgress(audioCurrentProgress);
            }))
        .bind("k_cover", new ValueBinding<ImageView, String>(
            findViewById(R.id.iv_cover),
            (coverImageView, coverUrl) -> Glide.with(coverImageView).load(coverUrl)
                .placeholder(R.drawable.bg_user_mask).transition(GenericTransitionOptions.withNoTransition())
                .into(coverImageView)))
        .bind("key_recommend_course_list",
            new ValueBinding<RecyclerViewBinding, List<?>>(
                createRecommendCourseBinding(headerView.findViewById(R.id.rv_recommend_course)),
                (rvBinding, value) -> {
                  // The recommended-course section is visible only when the list has at least one
                  // item.
                  if (value != null && !value.isEmpty()) {
                    headerView.findViewById(R.id.layout_audio_recommend_course)
                        .setVisibility(View.VISIBLE);
                    rvBinding.setValue(value);
                  } else {
                    headerView.findViewById(R.id.layout_audio_recommend_course)
                        .setVisibility(View.GONE);
                  }
                }));
  }

  /**
   * Wraps hashtags over rows with a flexbox layout. A tap opens the hashtag only when its id is
   * positive. Each tag is shown as "#" plus its name plus a full-width space, and its text color
   * is set once when the item view is created.
   */
  private RecyclerViewBinding createTagListBinding(RecyclerView rvTagList) {
    return new RecyclerViewBinding.Builder()
        .setLayoutManager(new FlexboxLayoutManager(this, FlexDirection.ROW, FlexWrap.WRAP))
        .setRecyclerView(rvTagList)
        .setClickHandler(
            null, (ListItemViewEventHandler<HashTagInfo>) (viewEventSource, position, data,
                extra1, extra2) -> {
              if (data.id > 0) {
                ActivityNavigator.openHashTag(AudioDetailActivity.this, data);
              }
            })
        .addItemTypeSimple(
            R.layout.qx_layout_tag,
            (itemView, itemBinding) -> {
              ((TextView) itemBinding.forBinding(R.id.tv_tag).getView())
                  .setTextColor(getResources().getColor(R.color.secondary2));
            }, (RecyclerView rv, RecyclerViewBinding.ItemDataBinding itemDataBinding,
                HashTagInfo data, int index) -> {
              itemDataBinding.setData(R.id.tv_tag, "#" + data.name + "　");
            })
        .build();
  }

  private void setListeners() {
    // Rounded 16 dp background for the "write a comment" box.
    Drawable bgDrawable = DrawableUtils
        .createSolidDrawable(getResources().getColor(R.color.default_background1),
            DensityUtil.dp2px(16));
    TextView commentCountView = findViewById(R.id.tv_prepare_comment);
    commentCountView.setBackground(bgDrawable);
    ViewUtils.setThrottledClickListener(
        commentCountView,
        v -> {
          // Ignored until the article detail is valid. Otherwise the tap is recorded, the list
          // scrolls to the comments, and after login a top-level comment dialog opens, since null
          // data means no reply target.
          if (!vm().isAudioDetailValid()) {
            return;
          }
          vm().statCommentClick();
          scrollToCommentSection();
          setDelayAction(LoginHelper.loginThen(this, ok -> showPublishCommentDialog(null)));
        });
    ((CheckBox) findViewById(R.id.cb_like_count))
        .setOnCheckedChangeListener(
            (button, like) -> {
              // isPressed tells a real tap apart from setChecked calls made by the bindings. A
              // logged-out user's tap is undone at once and the like is retried after login. If
              // the detail is invalid or likeAudioDetail returns false, the box reverts to its
              // previous state.
              if (button.isPressed()) {
                if (!UserSession.getInstance().isLoggedIn()) {
                  button.setChecked(false);
                }
                setDelayAction(
                    LoginHelper.loginThen(
                        AudioDetailActivity.this,
                        ok -> {
                          if (!vm().isAudioDetailValid() || !vm().likeAudioDetail(like)) {
                            button.setChecked(!like);
                          }
                        }));
              }
            });
    ViewUtils.setThrottledClickListener(
        findViewById(R.id.tv_comment_count),
        v -> {
          scrollToCommentSection();
        });

    ViewUtils.setThrottledClickListener(
        findViewById(R.id.iv_more),
        v -> {
          // Index 0 is report and index 1 is ban, matching the switch below.
          @SuppressWarnings("unchecked") PopupItem[] popItems =
              new PopupItem[]{
                  new PopupItem(getString(R.string.report), null),
                  new PopupItem(getString(R.string.ban), null)
              };
          SimplePopupWindow mQxPopupWindowTwo = new SimplePopupWindow(this, popItems);
          mQxPopupWindowTwo.setItemClickListener(
              (index, popupItem) -> {
                switch (index) {
                  case 0:
                    // 报告文章
                    DialogHelper.show(
                        AudioDetailActivity.this,
                        (dialog, extra) -> {
                          // The report is sent with the extra value returned by the report dialog.
                          vm().reportArticle(extra);
                        });
                    break;
                  case 1:
                    // 屏蔽文章
                    DialogUtils.newCommonDialog(AudioDetailActivity.this)
                        .setMessage("屏蔽故事？")
                        .setPositiveListener((dialog, which) -> vm().ban())
                        .create()
                        .show();
                    break;
                }
              });
          mQxPopupWindowTwo.show(v);
        });
    findViewById(R.id.tv_share)
        .setOnClickListener(
            v -> {
              // Sharing is ignored until the detail is valid; it records the click and then opens
              // the share screen.
              if (!vm().isAudioDetailValid()) {
                return;
              }
              vm().statShareClick();
              ShareActivity.openShareActivity(this, vm().createArticleShareInfo(), true);
            });
    findViewById(R.id.iv_back)
        .setOnClickListener(
            v -> {
              AudioDetailActivity.this.finish();
            });
  }

  /**
   * Null data starts a comment on the article itself, with the article id as thread. Otherwise it
   * is a reply under data.parentId, with the hint "回复" plus data.source. The stat event name
   * depends on whether the article type is 13.
   */
  private void showPublishCommentDialog(PublishCommentViewModel.PublishCommentData data) {
    String eventFrom = null;
    long commentThreadId = 0;
    if (data == null) {
      eventFrom = vm().getAudioArticleType() == 13 ? "audio_article" : "course_article";
      commentThreadId = vm().getAudioDetailId();
    } else {
      eventFrom = vm().getAudioArticleType() == 13 ? "audio_article_comment" : "course_article_comment";
      commentThreadId = data.parentId;
    }
    mPublishCommentDialog =
        PublishCommentDialog.newInstance(
            13,
            eventFrom,
            commentThreadId,
            data != null ? "回复" + data.source : null);
    // For a new comment the data is built from the current article type and id when the dialog
    // asks for it; for a reply the given data is passed through.
    mPublishCommentDialog.setPublishCommentDataProvider(
        () ->
            data == null
                ? new PublishCommentViewModel.PublishCommentData(vm().getAudioArticleType(),
                vm().getAudioDetailId())
                : data);
    // The dialog hands publish results to the view model.
    mPublishCommentDialog.setCallbackProvider(() -> vm());

    mPublishCommentDialog.showFragment(getSupportFragmentManager());
  }

  /**
   * Menu index 0 asks for a report reason and reports the comment by its id; index 1 copies the
   * comment text to the clipboard.
   */
  private void showCommentOptionDialog(Comment comment) {
    new MenuDialog(this)
        .addItems(MenuDialog.reportItem)
        .setOnItemClickListener(
            (i, item) -> {
              switch (i) {
                case 0:
                  // 报告评论
                  DialogHelper.show(
                      this, (dialog, extra) -> vm().reportComment(comment.id, extra));
                  break;
                case 1:
                  ClipboardUtils.copyToClipboard(this, comment.content, true);
                  break;
              }
            })
        .show();
  }

  /**
   * If the header is still the first visible item, the list scrolls by the header's bottom edge
   * minus the header-bar height, so the first comment ends up just below the bar. For example, a
   * height of 1200, a top of -200 and a bar of 150 give a scroll of 850. Otherwise it jumps to the
   * first comment and scrolls back by the bar height. The cast relies on the LinearLayoutManager
   * set in onCreate.
   */
  private void scrollToCommentSection() {
    LinearLayoutManager layout = (LinearLayoutManager) mRvList.getLayoutManager();
    if (layout.findFirstVisibleItemPosition() == 0) {
      View firstView = mRvList.getChildAt(0);
      mRvList.smoothScrollBy(
          0,
          firstView.getHeight()
              + firstView.getTop()
              - findViewById(R.id.layout_header).getHeight());
    } else {
      mRvList.scrollToPosition(1);
      mRvList.smoothScrollBy(0, -findViewById(R.id.layout_header).getHeight());
    }
  }

  private RecyclerViewBinding createRecommendCourseBinding(RecyclerView rv) {
    final int space = DensityUtil.dp2px(8);
    final int largeSpace = DensityUtil.dp2px(18);
    rv.addItemDecoration(
        new SpaceItemDecoration(0, 6, (side, position, index) -> {
          if (side == SpaceItemDecoration.SIDE_LEFT && position == 0) {
            return largeSpace;
          }
          return space;
        }));
    // Looked up once and shared by every item's title gradient, which runs from transparent to
    // this color.
    int endColor = ContextCompat.getColor(AppContext.getContext(), R.color.constant_black50);
    return new RecyclerViewBinding.Builder()
        .setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false))
        .setRecyclerView(rv)
        .addItemTypeWithTeller(
            R.layout.item_audio_recommend_course,
            (itemView, itemBinding) -> {
              // These view setups run once per created item view, not on each rebind.
              int adjustedColor = ContextCompat.getColor(AppContext.getContext(), R.color.constant_white80);
              itemBinding.getView(R.id.iv_label).setBackground(DrawableUtils
                  .createSolidDrawable(adjustedColor, DensityUtil.dp2px(8)));
              itemBinding.bind(
                  R.id.iv_cover,
                  ImageLoaders.bindImage((ImageView) itemBinding.getView(R.id.iv_cover), 0));
              itemBinding.getView(R.id.tv_title).setBackground(
                  DrawableUtils.createGradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, Color.TRANSPARENT, endColor));
            },
            (RecyclerView rvParent, RecyclerViewBinding.ItemDataBinding itemBinding,
                AudioArticleContentItem data, int position) -> {
              // Each rebind only updates the title text and the cover URL.
              itemBinding.setData(R.id.tv_title, data.getData().title);
              itemBinding.setData(R.id.iv_cover, data.getData().coverUrl);
            }, null)
        .setClickHandler(
            null, (ListItemViewEventHandler<AudioArticleContentItem>) (viewEventSource,
                position, articleContentItem, extra1,
                extra2) -> {
              AudioArticleInfo audioArticleInfo = articleContentItem.getData();
              // Items without info or with a non-positive id are ignored. Otherwise the click is
              // recorded with the post id and content type, and that article's detail page opens.
              if (audioArticleInfo != null && audioArticleInfo.id > 0) {
                StatUtil.clickEvent(pageName(), "recommend_click")
                    .put("post_id", audioArticleInfo.id)
                    .put("type", articleContentItem.contentType).send();
                ActivityNavigator.startAudioDetailAtCommentType(this, audioArticleInfo.id, 0);
              }
            })
        .build();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The keyword animation runs only while the activity is in the foreground.
    mSimpleParticleView.resume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mSimpleParticleView.pause();
    if (isFinishing()) {
      // The keyword view is stopped for good only when the activity is finishing, not on every
      // pause.
      mSimpleParticleView.stop();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected Map<String, String> statPageShowPublicParams() {
    Map<String, String> params = super.statPageShowPublicParams();
    // Adds the article id and type to the page-show stat parameters.
    params.put("post_id", String.valueOf(vm().getAudioDetailId()));
    params.put("type", String.valueOf(vm().getAudioArticleType()));
    return params;
  }

  @Override
  protected int getLayoutResID() {
    return R.layout.qx_activity_audio_detail_container;
  }

  @Override
  protected void onErrorViewShown(View errorView) {
    // A deleted article shows an empty-state image and message with no retry button; any other
    // failure shows "加载失败" with a "重试" retry button.
    if (vm().isAudioDetailDeleted()) {
      StateViewFinder.findErrorImageView(errorView).setImageResource(R.drawable.user_article_list_empty);
      StateViewFinder.findErrorTextView(errorView).setText("故事已被删除");
      StateViewFinder.findErrorButton(errorView).setVisibility(View.GONE);
    } else {
      StateViewFinder.findErrorTextView(errorView).setText("加载失败");
      StateViewFinder.findErrorButton(errorView).setText("重试");
    }

    ((ImageView) findViewById(R.id.iv_back)).setColorFilter(ResourceColorUtils.getColor(R.color.default_text2));
    // The error view sits under a white bar, so the back icon is tinted dark to stay visible.
    findViewById(R.id.layout_header).setBackgroundColor(Color.WHITE);
  }

  @Override
  public void onErrorClick(View errorView) {
    ((ImageView) findViewById(R.id.iv_back)).setColorFilter(Color.WHITE);
    // Restores the transparent bar and white back icon before reloading.
    findViewById(R.id.layout_header).setBackgroundColor(Color.TRANSPARENT);
    vm().refresh();
  }

  @Override
  protected boolean showDefaultHeaderView() {
    // The activity draws its own layout_header bar instead of the default one.
    return false;
  }
}
