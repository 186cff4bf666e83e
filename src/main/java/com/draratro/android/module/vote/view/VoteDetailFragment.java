/*
 * Shows one vote and its comments as a page in a swipeable detail list. initData finds the vote id
 * and tells VoteDetailViewModel to load it. The vote is drawn in a header view above the comment
 * RecyclerView. Views and the view model talk through keyed value bindings, which push data down,
 * and named "vme_" event handlers, which push events up. Writing, replying and following go
 * through LoginHelper.runAfterLogin first. The id must be known before initView, because the
 * CommentModel built there holds it from that point on.
 */
package com.draratro.android.module.vote.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.dialog.DialogHelper;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.AvatarUtils;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.TimeUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.comment.PublishCommentDialog;
import com.draratro.android.comment.PublishCommentViewModel;
import com.draratro.android.module.sweetness.SweetnessFormatter;
import com.draratro.android.module.vote.adapter.VoteCommentItem;
import com.draratro.android.module.vote.listener.OnVoteResultListener;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.viewmodel.VoteDetailViewModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.slidelist.BaseDetailFragment;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.widget.FollowButton;
import com.draratro.android.widget.NewVoteView;
import com.draratro.android.widget.NicknameGenderView;
import com.draratro.android.widget.VoteView;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.gallavik.pin.R;
import com.gallavik.pin.module.share.ShareActivity;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Collections;
import java.util.Map;

@PageName("vote_detail")
public class VoteDetailFragment extends BaseDetailFragment<VoteDetailViewModel> {

    /** 投票id. */
    public static final String ARG_VOTE_ID = "arg_vote_id";

    /** 投票信息. */
    public static final String ARG_VOTE_INFO = "arg_vote_info";

    public static final String URI_VOTE_ID = "id";

    private View mRootView;
    /**
     * A value of 0 means no vote has been found yet; initData shows the empty view while it stays
     * 0.
     */
    private long mVoteId = 0;

    private VoteView mVoteView;
    private NewVoteView mNewVoteView;
    private View mVoteHeader;

    private TextView mTvCommentLabel;

    private PublishCommentDialog mPublishCommentDialog;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;

        // mUriData is only consulted when the arguments hold no vote id. The id must be known
        // before initView builds the comment model.
        initData(getArgumentsSafe(), mUriData);
        initView();
    }

    @Override
    public void onHandleNewIntent(final Intent intent) {
        super.onHandleNewIntent(intent);
        // A uri with a vote id loads that vote. Without one, the current arguments are kept.
        if (UriRouter.getLongParam(intent.getData(), URI_VOTE_ID, 0) != 0) {
            // This reset is needed because initData only reads the uri while mVoteId is 0. Passing
            // null arguments also skips the stored ARG_VOTE_ID, so the uri id wins.
            mVoteId = 0;
            initData(null, intent.getData());
        } else {
            // The vote id is already non-zero here, so initData calls init and refresh on the view
            // model again for the same vote.
            initData(getArgumentsSafe(), intent.getData());
        }
    }

    /**
     * Looks for the id in a fixed order: ARG_VOTE_ID, then the id of the VoteInfo in
     * ARG_VOTE_INFO, then the uri's "id" parameter. Example: arguments holding only a VoteInfo
     * with id 42 give 42. With no arguments and a uri ending "?id=7", the id is 7.
     */
    private void initData(Bundle args, Uri uri) {
        if (args != null) {
            if (args.containsKey(ARG_VOTE_ID)) {
                mVoteId = args.getLong(ARG_VOTE_ID, 0);
            } else if (args.containsKey(ARG_VOTE_INFO)) {
                VoteInfo voteInfo = args.getParcelable(ARG_VOTE_INFO);
                if (voteInfo != null) {
                    mVoteId = voteInfo.id;
                }
            }
        }
        // mVoteId is not cleared here; onHandleNewIntent clears it when a new uri names a vote.
        if (mVoteId == 0) {
            mVoteId = UriRouter.getLongParam(uri, URI_VOTE_ID, 0);
        }
        if (mVoteId == 0) {
            getViewDelegate().showEmpty();
        } else {
            vm().init(mVoteId);
            vm().refresh();
        }
    }

    @Override
    public void setHeaderView(View headerView) {
        super.setHeaderView(headerView);
        if (mHeaderView != null) {
            TextView textTitle = mHeaderView.findViewById(R.id.tv_title_main);
            textTitle.setText("投票详情");
        }
    }

    private void initView() {
        // The header is inflated against mRecyclerView for its layout params but not attached. The
        // RecyclerViewBinding adds it as the list header.
        View headerView = getLayoutInflater().inflate(R.layout.qx_layout_vote_detail_content, mRecyclerView, false);

        bindViews(headerView);

        // 11 is the content type used for votes throughout this class; isSameData and the stat
        // params use the same value. The view model receives the comment actions.
        CommentModel commentModel = new CommentModel(11, mVoteId, 0);
        commentModel.setActionListener(vm());

        createCommentListBinding(headerView, commentModel);
        bindHandlers(headerView, commentModel);

        // Only one of the two vote styles is shown; the "vme_vote_detail_loaded" handler picks
        // which one.
        mVoteView = headerView.findViewById(R.id.vote_view);
        mVoteView.setPageName("vote_detail");

        mNewVoteView = headerView.findViewById(R.id.new_vote_view);
        mNewVoteView.setPageName("vote_detail");

        mVoteHeader = headerView.findViewById(R.id.header);
        // Header taps go to the view model, which decides what to open.
        mVoteHeader.setOnClickListener(v -> vm().onHeaderClick());

        mTvCommentLabel = headerView.findViewById(R.id.tv_label_latest_comments);

        // 两种样式的点击投票结果回调
        mVoteView.setOnVoteResultListener(myOnVoteResultListener);
        mNewVoteView.setOnVoteResultListener(myOnVoteResultListener);
    }

    /**
     * 投票结果回调.
     */
    private OnVoteResultListener myOnVoteResultListener = new OnVoteResultListener() {
        @Override
        public void onSuccess(VoteInfo voteInfo) {
            vm().onVoteSuccess(voteInfo);
        }

        @Override
        public void onFailure() {
            vm().onVoteFailure();
        }
    };

    /**
     * 绑定界面中的一般 View.
     */
    private void bindViews(View view) {
        vm()
            .bind("k_comment_count", new ValueBinding<TextView, Integer>(mTvCommentLabel,
                (tv, count) -> {
                }))
            .bind("k_follow_status", new ValueBinding<FollowButton, Integer>(view.findViewById(R.id.tv_follow), (fb, status) -> {
                // The button is only made visible for status 0; other statuses keep its current
                // visibility. setStatus runs for every status.
                FollowButton followButton = view.findViewById(R.id.tv_follow);

                if (status == 0) {
                    followButton.setVisibility(View.VISIBLE);
                }

                followButton.setStatus(status);
            }))
            .bind("k_user_id", new ValueBinding<FollowButton, Long>(view.findViewById(R.id.tv_follow), (fb, userId) -> {
                // The follow action is sent through LoginHelper.runAfterLogin, and the pending
                // action is kept with setDelayAction.
                fb.setFollowContext((postDelayed) -> {
                    setDelayAction(LoginHelper.runAfterLogin(getContext(), (succ) -> postDelayed.run()));
                }, userId, 3, pageName(), "follow_click");

                fb.disableAfterFollowed(true);

                // The follow button is hidden when the vote belongs to the current user.
                fb.setVisibility(vm().isMe() ? View.GONE : View.VISIBLE);
            }));

        // Each share-count change is written into the footer's share label.
        vm().bind("k_share_count", new ValueObserver<Integer>() {
            @Override
            protected void onChanged(Integer v) {
                setShareCount(v);
            }
        });
    }

    @Override
    protected boolean canShowMoreButton() {
        // The more menu is offered only once vote info has loaded, and only for other users'
        // votes.
        if (vm().getVoteInfo() == null) {
            return false;
        }

        return !vm().isMe();
    }

    @Override
    protected void onReportReasonClick(String reason) {
        vm().reportVote(reason);
    }

    /*
     * 点击"写评论"
     */
    @Override
    protected void onPrepareCommentClick() {
        StatUtil.clickEvent("vote_detail", "vote_comment")
            .put("post_id", mVoteId)
            .put("type", 11)
            .send();
        // A null argument means a top-level comment on the vote, not a reply.
        setDelayAction(LoginHelper.runAfterLogin(getContext(), succ -> showPublishCommentDialog(null)));
    }

    @Override
    protected void onFooterShareClick() {
        vm().onShareClick();
        ShareActivity.openShareActivity(getContext(), vm().createVoteShareInfo(), true);
    }

    /**
     * The comment rows come from the "dataList" value. A tap prepares a reply after login. A long
     * press prepares a report at once, with no login step.
     */
    private void createCommentListBinding(View headerView, CommentModel commentModel) {
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
            .setRecyclerView(mRecyclerView)
            .addHeaderView(headerView, true)
            .addItemBinder(new VoteCommentItem(
                vm(), commentModel, false, (action) -> {
                // Actions from a comment row (for example liking it) are run after login and
                // receive the login result.
                setDelayAction(LoginHelper.runAfterLogin(getContext(), succ -> action.run(succ)));
            }))
            .setClickHandler(null, (ListItemViewEventHandler<Comment>) (event, position, itemData, extra, view) -> {
                setDelayAction(LoginHelper.runAfterLogin(getContext(), succ -> commentModel.prepareReplyToComment(itemData, position, null)));
            })
            .setLongClickHandler(null, (ListItemViewEventHandler<Comment>) (event, position, itemData, extra, view) -> {
                commentModel.prepareReportComment(itemData);
            })
            .build();
        // The list starts empty until the view model publishes "dataList".
        vm().bind("dataList", Collections.emptyList(), recyclerViewBinding);
    }

    private void bindHandlers(View headerView, CommentModel commentModel) {
        vm()
            .bindVmEventHandler("vme_reply_comment", (VmEventHandler<PublishCommentViewModel.PublishCommentData>) this::showPublishCommentDialog)
            .bindVmEventHandler("vme_pub_comment_finished", (VmEventHandler<Comment>) comment -> {
                // 这里只处理 header 的子 View 的状态
                ToastUtils.showLong(SweetnessFormatter.appendSweetness("发送评论成功", comment.score()));

                headerView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                headerView.findViewById(R.id.tv_no_comments).setVisibility(View.GONE);
                // Position 0 is the header added in createCommentListBinding, so 1 is the first
                // comment row.
                mRecyclerView.scrollToPosition(1);
            })
            .bindVmEventHandler("vme_pub_comment_failed", (VmEventHandler<PublishCommentViewModel.PublishCommentData>) data -> {
                Toast.makeText(getContext(), "发表评论失败", Toast.LENGTH_SHORT).show();
            })
            .bindVmEventHandler("vme_prepare_to_report_comment", (VmEventHandler<Comment>) this::showReportCommentDialog)
            .bindVmEventHandler("vme_operation_result", data -> {
                ToastUtils.showShort(data.toString());
            })
            .bindVmEventHandler("vme_nav_to_user_page", (VmEventHandler<User>) user -> {
                ActivityNavigator.startUserActivity(getContext(), user);
            })
            .bindVmEventHandler("vme_vote_detail_loaded", (VmEventHandler<VoteInfo>) data -> {
                // 初始化更多按钮
                initMoreButton();

                getViewDelegate().showContent();
                // The follow button starts hidden on each load. The "k_follow_status" binding
                // shows it again only when the status is 0.
                headerView.findViewById(R.id.tv_follow).setVisibility(View.GONE);

                // The number of options picks the style. Example: three options use VoteView with
                // the author's avatar, name and time. Two options use NewVoteView and hide the
                // author header.
                if (data.optionList.size() > 2) {
                    mVoteView.setData(data);
                    mVoteView.setVisibility(View.VISIBLE);
                    mVoteHeader.setVisibility(View.VISIBLE);
                    mNewVoteView.setVisibility(View.GONE);

                    NicknameGenderView nicknameGenderView = headerView.findViewById(R.id.nickname_gender);
                    IdentityImageView avatarView = headerView.findViewById(R.id.avatar);
                    TextView timeView = headerView.findViewById(R.id.time);

                    AvatarUtils.loadAvatar(avatarView, data.userInfo);
                    nicknameGenderView.setNicknameAndGender(data.userInfo);

                    FollowButton followButton = headerView.findViewById(R.id.tv_follow);
                    followButton.disableAfterFollowed(true);
                    // This follow button targets the vote's author. Like the "k_user_id" binding,
                    // it runs after login.
                    followButton.setFollowContext(
                        (postDelayed) -> setDelayAction(LoginHelper.runAfterLogin(getContext(), (succ) -> postDelayed.run())),
                        data.userInfo.userId, 3, pageName(), "follow_click");

                    timeView.setText(TimeUtils.formatRelativeTime(data.createTime));
                } else {
                    mNewVoteView.setData(data);
                    mNewVoteView.setVisibility(View.VISIBLE);
                    mVoteView.setVisibility(View.GONE);
                    mVoteHeader.setVisibility(View.GONE);
                }
            })
            .bindVmEventHandler("vme_failed_to_load_comment_list", (VmEventHandler<Boolean>) result -> {
                // 这里只处理 header 的子 View 的状态
                headerView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                headerView.findViewById(R.id.tv_no_comments).setVisibility(View.VISIBLE);
            })
            .bindVmEventHandler("vme_comment_list_loaded", (VmEventHandler<Boolean>) hasComments -> {
                // 这里只处理 header 的子 View 的状态
                headerView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
                // Example: hasComments false shows the no-comments text; true hides it.
                headerView.findViewById(R.id.tv_no_comments).setVisibility(hasComments ? View.GONE : View.VISIBLE);
            });
    }

    private void setShareCount(int count) {
        if (getFooterView() != null) {
            TextView textView = getFooterView().findViewById(R.id.tv_share);
            if (textView != null) {
                // Example: a count of 5 shows "分享5", while 0 or less shows just "分享".
                textView.setText("分享" + (count > 0 ? count : ""));
            }
        }
    }

    @Override
    public void onPageSelected(ContentItem item, boolean isFirst) {
        super.onPageSelected(item, isFirst);
        // Runs each time this page becomes the selected one, so the footer and more button match
        // this vote.
        setShareCount(vm().getShareCount());
        initMoreButton();
    }

    private void showReportCommentDialog(Comment comment) {
        new MenuDialog(getContext())
            .addItems(MenuDialog.reportItem)
            .setOnItemClickListener((index, text) -> {
                // Only the first menu item leads to the report-reason dialog; other items do
                // nothing here.
                if (index == 0) {
                    DialogHelper.show(getContext(), (reasonIndex, reason) -> {
                        vm().reportComment(comment.id, reason);
                    });
                }
            }).show();
    }

    /*
     * 显示发布评论窗口
     *
     * @param data 如果是回复一个 评论，该参数不空，否则是回复 帖子.
     */
    private void showPublishCommentDialog(PublishCommentViewModel.PublishCommentData data) {
        String source;
        long sourceId;
        // A null data means the comment is on the vote itself, with "vote" as the source and the
        // vote id. Otherwise it is a reply with source "vote_comment", the parent id, and the hint
        // "回复" plus the replied-to source.
        if (data == null) {
            source = "vote";
            sourceId = vm().getVoteId();
        } else {
            source = "vote_comment";
            sourceId = data.parentId;
        }

        mPublishCommentDialog = PublishCommentDialog.newInstance(
            11,
            source,
            sourceId,
            (data == null ? null : "回复" + data.source),
            true
        );

        // For a top-level comment the provider builds new data with type 11 and the vote id on
        // each call. For a reply it returns the data it was given.
        mPublishCommentDialog.setPublishCommentDataProvider(() -> {
            if (data == null) {
                return new PublishCommentViewModel.PublishCommentData(11, vm().getVoteId());
            } else {
                return data;
            }
        });

        // Publish results go to the view model, which can then fire the "vme_pub_comment_" events
        // handled in bindHandlers.
        mPublishCommentDialog.setCallbackProvider(() -> vm());
        mPublishCommentDialog.showFragment(getChildFragmentManager());
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        Map<String, String> params = super.statPageShowPublicParams();

        // The page-show stat carries the vote id and the vote type 11.
        params.put("post_id", String.valueOf(vm().getVoteId()));
        params.put("type", String.valueOf(11));

        return params;
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        // 投票已被删除
        if (vm().isVoteDetailDeleted()) {
            StateViewFinder.findErrorTextView(errorView).setText("投票已被删除");
            StateViewFinder.findErrorButton(errorView).setVisibility(View.GONE);
        } else {
            StateViewFinder.findErrorTextView(errorView).setText("加载失败");
            StateViewFinder.findErrorButton(errorView).setText("重试");
        }
    }

    @Override
    public void onErrorClick(View errorView) {
        vm().refresh();
    }

    @Override
    protected void onEmptyViewShown(View view) {
        super.onEmptyViewShown(view);
        StateViewFinder.findEmptyInfoView(view).setText("没有找到对应的资源");
        StateViewFinder.findEmptyTextView(view).setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_vote_detail;
    }

    @Override
    public void setArgumentFromItemData(ContentItem itemData, int arrayIndex, boolean isSingle) {
        // The item's post id is saved as ARG_VOTE_ID, which initData checks before any VoteInfo or
        // uri. A negative arrayIndex leaves out the list position.
        long voteId = itemData.postId();

        Bundle args = getArgumentsSafe();

        args.putLong(ARG_VOTE_ID, voteId);
        if (arrayIndex >= 0) {
            args.putInt("extra_position_in_list", arrayIndex);
        }

        args.putBoolean("extra_single_mode", isSingle);

        setArguments(args);
    }

    /**
     * 通过 PostId 判断是否为传入的 feedItem
     */
    @Override
    public boolean isSameData(ContentItem feedItem) {
        // The cast depends on items with content type 11 being VoteContentItem. A missing
        // ARG_VOTE_ID falls back to -1.
        return feedItem != null
            && feedItem.contentType == 11
            && ((VoteContentItem) feedItem).voteInfo.id == getArgumentsSafe().getLong(ARG_VOTE_ID, -1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
