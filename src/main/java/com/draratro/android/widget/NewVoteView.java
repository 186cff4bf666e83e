/*
 * Shows a two-option poll as a vertical LinearLayout whose option row splits its width by layout
 * weights, and, when voting is enabled, lets the user cast a vote. The style read from XML
 * attributes picks the header and footer layouts and the margins during construction. setData then
 * binds a VoteInfo, and fillData fills the title, user, tags and follow button before drawing
 * either the even unvoted split or the result split. A click passes through the login helper to
 * handleVoteClick, which sends the vote through the repository. On success, handleVoteSuccess
 * recomputes the weights and animates from the even split to the result. mVoteState,
 * isAnimatorRunning and the current mVoteInfo are shared by these paths so that repeated clicks,
 * rebinds and late responses do not clash.
 */
package com.draratro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.AvatarUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.VibratorManager;
import com.draratro.android.module.vote.model.VoteRepository;
import com.draratro.android.module.vote.event.VoteUpdateEvent;
import com.draratro.android.module.vote.listener.OnVoteResultListener;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.stat.AdStatReporter;
import com.draratro.android.widget.flowlayout.FlowLayout;
import com.draratro.android.widget.flowlayout.TagAdapter;
import com.draratro.android.widget.flowlayout.TagFlowLayout;
import com.melbelio.easylib.functions.Action;
import com.gallavik.pin.R;

import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

/**
 * 投票组件
 */
public class NewVoteView extends LinearLayout {

    /**
     * Style codes compared against the integer attribute read in init; CARD_HOME is also the
     * fallback when the attribute is absent.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewStyle {

        int CARD_HOME = 1;
        int CARD_DETAIL = 2;
        int OTHER = 3;
        int USER = 4;
    }

    /**
     * The state goes from NOT_VOTING to VOTING when the request is sent. It moves to
     * VOTED_SHOW_RESULT on success, or back to NOT_VOTING on failure, when setData gets null or
     * when setData switches to a different vote.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VoteState {

        int NOT_VOTING = 0;
        int VOTING = 1;
        int VOTED_SHOW_RESULT = 2;

    }

    /**
     * Fixed once in init; adjustStyle, showDefaultContent, showVotedView and handleVoteSuccess all
     * branch on it to choose layouts and margins.
     */
    private int mViewStyle;

    private VoteRepository mModel;

    /**
     * Guards handleVoteClick so that a second click while a request is in flight, or after a
     * successful vote, sends nothing.
     */
    private int mVoteState = VoteState.NOT_VOTING;

    private IdentityImageView mIvAvatar;
    private NicknameGenderView mNicknameGenderView;
    private TextView mTvTitle;
    private TextView mTvTime;

    private TextView mTvVoteCount;

    private TextView mTvLeftOption;

    private TextView mTvRightOption;

    private TextView mTvLeftRate;
    private TextView mTvRightRate;

    private ImageView mIvLeftHand;
    private ImageView mIvRightHand;

    /**
     * Each option's clickable half of the row; its LinearLayout weight sets its share of the
     * width.
     */
    private View mLeft;
    private View mRight;

    private TextView mTvBottomLeftOption;
    private TextView mTvBottomRightOption;
    /**
     * Row that repeats the option texts under the result bars; it is hidden until a vote result is
     * shown.
     */
    private View mBottomOptionContainer;

    private TagFlowLayout mTagFlowLayout;
    private FollowButton mFollowButton;

    private ViewStub mVsHeader;
    private ViewStub mVsFooter;

    private View mOptionContainer;

    /**
     * Vote currently bound. It stays set when setData gets null, and its id is compared with
     * responses and new data to spot a rebind to another vote.
     */
    private VoteInfo mVoteInfo;

    /**
     * 选项weight
     */
    private float mLeftWeight = 0.5f;
    /**
     * Both weights are in the range 0.22 to 0.78 and sum to 1 for a voted poll, which weightAnim
     * relies on when it gives the right side 1 minus the left value.
     */
    private float mRightWeight = 0.5f;

    /**
     * Passed to stat reports and the follow button; setPageName must be called before setData so
     * that fillData hands the follow button the right name.
     */
    private String mPageName;

    /**
     * Floor for each side's weight, so an option with no votes still keeps 22% of the row and the
     * other side tops out at 78%.
     */
    private static final float MIN_WEIGHT = 0.22f;

    /**
     * Actions returned by the login helper; each is kept until the view next becomes visible, then
     * run once and cleared in onVisibilityChanged.
     */
    private Action mFollowAction;
    private Action mLoginAction;

    /**
     * 投票成功动画集合
     */
    private AnimatorSet mShowVoteResultAnim;

    /**
     * True from a successful response until the result animation ends, so that a rebind during the
     * animation does not jump straight to the final layout.
     */
    private boolean isAnimatorRunning;

    /**
     * Read from the boolean attribute; when false, fillData attaches no click listeners and the
     * poll is display-only.
     */
    private boolean isEnableVote;

    private OnVoteResultListener mOnVoteResultListener;

    public void setOnVoteResultListener(OnVoteResultListener onVoteResultListener) {
        this.mOnVoteResultListener = onVoteResultListener;
    }

    public NewVoteView(Context context) {
        this(context, null);
    }

    public NewVoteView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewVoteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    /**
     * Reads attributes, inflates the base layout, then lets adjustStyle fill the ViewStubs before
     * looking up views that may live in the stub layouts.
     */
    private void init(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray array = null;
            try {
                array = getContext().obtainStyledAttributes(attrs, com.weltezo.android.R.styleable.NewVoteView,
                        defStyleAttr, 0);
                // attribute index 1: view style, index 0: vote enabled
                mViewStyle = array.getInt(1, ViewStyle.CARD_HOME);
                // The TypedArray is recycled in the finally block even if reading fails; without
                // attributes, the style stays 0 and voting stays disabled.
                isEnableVote = array.getBoolean(0, false);
            } finally {
                if (array != null) {
                    array.recycle();
                }
            }
        }

        mModel = new VoteRepository();

        this.setOrientation(LinearLayout.VERTICAL);
        inflate(getContext(), R.layout.view_new_vote_layout, this);

        mVsHeader = findViewById(R.id.header);
        mVsFooter = findViewById(R.id.footer);

        mLeft = findViewById(R.id.left);
        mRight = findViewById(R.id.right);

        mTvLeftOption = findViewById(R.id.left_option);
        mIvLeftHand = findViewById(R.id.left_hand);

        mTvRightOption = findViewById(R.id.right_option);
        mIvRightHand = findViewById(R.id.right_hand);

        mOptionContainer = findViewById(R.id.option_container);
        mBottomOptionContainer = findViewById(R.id.bottom_option_container);

        // Must come after the stubs and the option container are found, since adjustStyle uses
        // them. It must also come before the avatar, nickname, follow button and other lookups
        // below, which only find views inside the stub layouts once those are inflated.
        adjustStyle();
        mIvAvatar = findViewById(R.id.avatar);
        mNicknameGenderView = findViewById(R.id.nickname_gender);

        mTvTitle = findViewById(R.id.title);
        mTvTime = findViewById(R.id.date);
        mTvVoteCount = findViewById(R.id.vote_count);
        mFollowButton = findViewById(R.id.tv_follow);

        mTvBottomLeftOption = findViewById(R.id.left_option_bottom);
        mTvBottomRightOption = findViewById(R.id.right_option_bottom);

        mTvLeftRate = findViewById(R.id.left_rate);
        mTvRightRate = findViewById(R.id.right_rate);

        mTagFlowLayout = findViewById(R.id.tag_list);

        ViewUtils.setThrottledClickListener(mIvAvatar, (View v) -> {
            gotoUserActivity();
        });
        ViewUtils.setThrottledClickListener(mNicknameGenderView, (View v) -> {
            gotoUserActivity();
        });
        // The tag list, nickname view and follow button are null-checked because some style
        // layouts may not contain them.
        if (mTagFlowLayout != null) {
            mTagFlowLayout.setAdapter(new TagAdapter<HashTagInfo>() {
                @Override
                public View getView(FlowLayout parent, int position, HashTagInfo s) {
                    View view = LayoutInflater.from(getContext())
                            .inflate(R.layout.item_vote_detail_tag, mTagFlowLayout,
                                    false);
                    TextView tvTagName = view.findViewById(R.id.tag);
                    tvTagName.setText("#" + s.name);
                    return view;
                }

            });

            // The position indexes mVoteInfo.tagList, which is the same list fillData gives the
            // adapter, so the clicked tag and the reported tag match what is shown.
            mTagFlowLayout.setOnTagClickListener((view, position, parent) -> {
                ActivityNavigator.openHashTag(getContext(), mVoteInfo.tagList.get(position));

                AdStatReporter.reportTagClick(ContentItem.createContentItem(mVoteInfo), mVoteInfo.tagList.get(position),
                        mPageName);
                return true;
            });
        }
    }

    /**
     * Does nothing before the first setData, because avatar clicks can arrive before any vote is
     * bound.
     */
    private void gotoUserActivity() {
        if (mVoteInfo == null) {
            return;
        }

        ActivityNavigator.startUserActivity(getContext(), mVoteInfo.userInfo);
    }

    /**
     * Only CARD_HOME inflates the footer stub. CARD_DETAIL and OTHER share a header and margins,
     * and USER gets its own header with the same margins.
     */
    private void adjustStyle() {
        if (mViewStyle == ViewStyle.CARD_HOME) {
            mVsHeader.setLayoutResource(R.layout.view_new_vote_home_header);
            mVsFooter.setLayoutResource(R.layout.view_new_vote_home_footer);
            mVsFooter.inflate();

            changeOptionContainerTopMargin(DensityUtil.dp2px(24f));
            changeOptionContainerBottomMargin(DensityUtil.dp2px(4f));
        } else if (mViewStyle == ViewStyle.OTHER
                || mViewStyle == ViewStyle.CARD_DETAIL) {
            mVsHeader.setLayoutResource(R.layout.view_new_vote_other_header);
            changeOptionContainerTopMargin(DensityUtil.dp2px(28f));
            changeOptionContainerBottomMargin(DensityUtil.dp2px(8f));

        } else if (mViewStyle == ViewStyle.USER) {
            mVsHeader.setLayoutResource(R.layout.view_new_vote_user_header);

            changeOptionContainerTopMargin(DensityUtil.dp2px(28f));
            changeOptionContainerBottomMargin(DensityUtil.dp2px(8f));
        }

        mVsHeader.inflate();
    }

    /**
     * Both margin helpers edit the container's params object in place without calling
     * setLayoutParams, so the new value applies on the next layout pass.
     */
    private void changeOptionContainerTopMargin(int topMargin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mOptionContainer.getLayoutParams();
        layoutParams.topMargin = topMargin;
    }

    private void changeOptionContainerBottomMargin(int bottomMargin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mOptionContainer.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
    }

    /**
     * Rebinding with the same id keeps the current state and any running animation, so a refresh
     * after voting does not restart the result display. A different id, or the first bind, cancels
     * the animation and resets the state.
     */
    public void setData(VoteInfo voteInfo) {
        if (voteInfo == null) {
            AppLogger.error("setData, voteInfo is null");
            mVoteState = VoteState.NOT_VOTING;
            return;
        }

        AppLogger.info("setData, id: " + voteInfo.id + "  , isVoted: " + voteInfo.isVoted()
                + "  , votedOptionId: " + voteInfo.votedOptionId + "  ,title: " + voteInfo.title
                + " , option : "
                + (CollectionUtil.isEmpty(voteInfo.optionList) ? "0" :
                voteInfo.optionList.size() + "  " + voteInfo.optionList)
        );

        if (this.mVoteInfo == null || this.mVoteInfo.id != voteInfo.id) {
            if (mShowVoteResultAnim != null && mShowVoteResultAnim.isStarted()) {
                mShowVoteResultAnim.cancel();
                mShowVoteResultAnim = null;
            }
            isAnimatorRunning = false;
            mVoteState = VoteState.NOT_VOTING;
        }

        this.mVoteInfo = voteInfo;
        fillData();
    }


    /**
     * Listeners are replaced on every bind. The left half always votes for option 0 and the right
     * half for option 1, and the vote runs through the login helper, whose returned Action is kept
     * for onVisibilityChanged.
     */
    private void fillData() {
        if (isEnableVote) {
            ViewUtils.setThrottledClickListener(mLeft, v -> {
                mLoginAction = LoginHelper.runAfterLogin(getContext(), loginResult -> {
                    handleVoteClick(mVoteInfo.optionList.get(0));
                });
            });

            ViewUtils.setThrottledClickListener(mRight, v -> {
                mLoginAction = LoginHelper.runAfterLogin(getContext(), loginResult -> {
                    handleVoteClick(mVoteInfo.optionList.get(1));
                });
            });
        }

        mTvTitle.setText(mVoteInfo.title);

        if (mVoteInfo.userInfo != null) {
            if (mNicknameGenderView != null) {
                mNicknameGenderView.setNicknameAndGender(mVoteInfo.userInfo);
            }

            AvatarUtils.loadAvatar(mIvAvatar, mVoteInfo.userInfo);
        }

        // Text shows the total count; handleVoteSuccess rewrites it with the count from the vote
        // response.
        mTvVoteCount.setText(String.format("%d 人投票", mVoteInfo.voteCount));

        if (mTagFlowLayout.getAdapter() != null) {
            mTagFlowLayout.getAdapter().setData(mVoteInfo.tagList);
        }
        if (mFollowButton != null && mVoteInfo.userInfo != null) {
            mFollowButton.disableAfterFollowed(true);
            mFollowButton
                    .setFollowContext(
                            (action) -> mFollowAction = LoginHelper
                                    .runAfterLogin(getContext(), loginResult -> action.run()), mVoteInfo.userInfo.userId,
                            3, mPageName, "follow_click");
        }

        // Runs for both voted and unvoted polls because it also sets the option texts and hand
        // icons; the branch below only chooses visibility and margins.
        showOptionContent();

        if (mVoteInfo.isVoted()) {
            // While the result animation runs, the animators own visibility, margins and weights,
            // so the static voted layout is applied only when no animation is running.
            if (!isAnimatorRunning) {
                showVotedView();
            }
        } else {
            showDefaultContent();
        }
    }

    /**
     * 展示默认的选项样式
     */
    private void showDefaultContent() {
        // Margins here are the starting values that handleVoteSuccess animates from: 24/4 dp for
        // CARD_HOME and 28/8 dp for the other styles.
        mBottomOptionContainer.setVisibility(GONE);
        if (mViewStyle == ViewStyle.CARD_HOME) {
            changeOptionContainerTopMargin(DensityUtil.dp2px(24f));
            changeOptionContainerBottomMargin(DensityUtil.dp2px(4f));
        } else {
            changeOptionContainerTopMargin(DensityUtil.dp2px(28f));
            changeOptionContainerBottomMargin(DensityUtil.dp2px(8f));
        }

        mTvLeftRate.setVisibility(GONE);
        mTvLeftOption.setVisibility(VISIBLE);

        mTvRightRate.setVisibility(GONE);
        mTvRightOption.setVisibility(VISIBLE);

        // Applies the 0.5/0.5 weights that showOptionContent set for an unvoted poll.
        changeOptionWeight();
    }

    /**
     * 选项和手的状态
     */
    private void showOptionContent() {
        // Requires at least two options; only the first two are read, as left and right.
        boolean isVoted = mVoteInfo.isVoted();
        int leftRate = 0;
        for (int i = 0; i < 2; i++) {
            VoteInfo.OptionInfo optionInfo = mVoteInfo.optionList.get(i);
            if (i == 0) {
                mTvLeftOption.setText(optionInfo.content);
                mTvBottomLeftOption.setText(optionInfo.content);
                setHandIcon(optionInfo, mIvLeftHand);

                if (isVoted) {
                    // Weight maps a vote share into the range from MIN_WEIGHT to 1 minus
                    // MIN_WEIGHT. For example, 30 of 100 votes gives 0.22 + 0.56 × 0.3 = 0.388 for
                    // the left and 0.612 for 70 votes on the right.
                    float weight = (float) (optionInfo.voteCount) / mVoteInfo.voteCount;
                    mLeftWeight = MIN_WEIGHT + (1 - MIN_WEIGHT * 2) * weight;

                    // Rounded once here. The right label is derived as 100 minus this value, so
                    // the two labels always sum to 100%; for example, 1 of 3 votes shows 33% and
                    // 67%.
                    leftRate = Math.round(weight * 100);
                    mTvLeftRate.setText(leftRate + "%");
                } else {
                    mLeftWeight = 0.5f;
                }
            } else {
                mTvRightOption.setText(optionInfo.content);
                mTvBottomRightOption.setText(optionInfo.content);
                setHandIcon(optionInfo, mIvRightHand);

                if (isVoted) {
                    float weight = (float) (optionInfo.voteCount) / mVoteInfo.voteCount;
                    mRightWeight = MIN_WEIGHT + (1 - MIN_WEIGHT * 2) * weight;

                    mTvRightRate.setText(100 - leftRate + "%");
                } else {
                    mRightWeight = 0.5f;
                }
            }

        }
    }

    /**
     * 展示投票后的view
     */
    private void showVotedView() {
        // Final state of the result layout, matching what handleVoteSuccess reaches at the end of
        // its animation: 16/4 dp for CARD_HOME and 20/16 dp for the other styles.
        mTvLeftOption.setVisibility(GONE);
        mTvRightOption.setVisibility(GONE);
        mTvLeftRate.setVisibility(VISIBLE);
        mTvRightRate.setVisibility(VISIBLE);
        mBottomOptionContainer.setVisibility(VISIBLE);

        if (mViewStyle == ViewStyle.CARD_HOME) {
            changeOptionContainerTopMargin(DensityUtil.dp2px(16f));
            changeOptionContainerBottomMargin(DensityUtil.dp2px(4f));
        } else {
            changeOptionContainerTopMargin(DensityUtil.dp2px(20f));
            changeOptionContainerBottomMargin(DensityUtil.dp2px(16f));
        }

        changeOptionWeight();
    }


    /**
     * Marks the hand as selected only when this option's id equals the vote's votedOptionId.
     */
    private void setHandIcon(VoteInfo.OptionInfo optionInfo, ImageView iv) {
        if (mVoteInfo.votedOptionId == optionInfo.optionId) {
            iv.setImageResource(R.drawable.ic_vote_hand_selected);
        } else {
            iv.setImageResource(R.drawable.ic_vote_hand_default);
        }
    }


    /**
     * A vote already recorded in the data, or a state other than NOT_VOTING, stops the click
     * before vibration, stats or a request.
     */
    private void handleVoteClick(VoteInfo.OptionInfo optionInfo) {
        if (mVoteInfo.isVoted()) {
            return;
        }

        if (mVoteState != VoteState.NOT_VOTING) {
            return;
        }

        VibratorManager.getInstance().vibrate(50L, 80);
        mVoteState = VoteState.VOTING;

        StatUtil.event(mPageName,
                "vote_cast")
                .put("post_id", mVoteInfo.id)
                .put("type", 11)
                .report();

        // The response updates this view only if it still shows the same vote id, since the view
        // may have been rebound while the request was pending. The update event is posted in
        // either case so that other listeners get the new data.
        mModel.vote(mVoteInfo.id, optionInfo.optionId)
                .subscribe((Consumer<VoteInfo>) voteInfo -> {
                            if (mVoteInfo.id == voteInfo.id) {
                                mVoteInfo = voteInfo;
                                isAnimatorRunning = true;
                                handleVoteSuccess();

                                if (mOnVoteResultListener != null) {
                                    mOnVoteResultListener.onSuccess(voteInfo);
                                }
                            }

                            EventBus.getDefault().post(new VoteUpdateEvent(voteInfo.id, voteInfo));
                        }, throwable -> {
                            AppLogger.error(Log.getStackTraceString(throwable));
                            ToastUtils.showShort("投票失败");
                            isAnimatorRunning = false;
                            mVoteState = VoteState.NOT_VOTING;

                            if (mOnVoteResultListener != null) {
                                mOnVoteResultListener.onFailure();
                            }
                        }
                );
    }

    /**
     * showOptionContent runs first so that mLeftWeight, mRightWeight and the rate labels hold the
     * new counts before the animators read them.
     */
    private void handleVoteSuccess() {
        this.mVoteState = VoteState.VOTED_SHOW_RESULT;
        showOptionContent();

        mTvVoteCount.setText(String.format("%d 人投票", mVoteInfo.voteCount));

        mShowVoteResultAnim = new AnimatorSet();

        AnimatorSet showOptionRateSet = new AnimatorSet();
        ObjectAnimator leftTextAlpha = ObjectAnimator.ofFloat(mTvLeftOption, ALPHA, 1f, 0f);
        leftTextAlpha.setDuration(150);

        ObjectAnimator rightTextAlpha = ObjectAnimator.ofFloat(mTvRightOption, ALPHA, 1f, 0f);
        rightTextAlpha.setDuration(150);
        ObjectAnimator leftRateAlpha = ObjectAnimator.ofFloat(mTvLeftRate, ALPHA, 0f, 1f);
        leftRateAlpha.setDuration(300);
        ObjectAnimator rightRateAlpha = ObjectAnimator.ofFloat(mTvRightRate, ALPHA, 0f, 1f);
        rightRateAlpha.setDuration(300);
        // Visibility flips when the rate fade starts, after the option texts have faded out, so
        // the labels swap without both showing at full alpha.
        rightRateAlpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mTvLeftRate.setVisibility(VISIBLE);
                mTvRightRate.setVisibility(VISIBLE);
                mTvRightOption.setVisibility(GONE);
                mTvLeftOption.setVisibility(GONE);
            }
        });

        // Both option texts fade out together over 150 ms, and both rate labels then fade in
        // together over 300 ms.
        showOptionRateSet.play(leftTextAlpha).with(rightTextAlpha).before(leftRateAlpha).before(rightRateAlpha);

        AppLogger.info("mLeftWeight: " + mLeftWeight + "   , mRightWeight: " + mRightWeight);

        // Starts at the even split that the unvoted layout used. Each frame sets the left weight
        // to the value and the right to 1 minus the value, then calls setLayoutParams so the row
        // is laid out again.
        ValueAnimator weightAnim = ValueAnimator.ofFloat(0.5f, mLeftWeight);
        weightAnim.setDuration(700);
        weightAnim.addUpdateListener((ValueAnimator animation) -> {
            float value = (float) animation.getAnimatedValue();
            LinearLayout.LayoutParams params = (LayoutParams) mLeft.getLayoutParams();
            params.weight = value;
            mLeft.setLayoutParams(params);

            params = (LayoutParams) mRight.getLayoutParams();
            params.weight = 1 - value;
            mRight.setLayoutParams(params);
        });

        final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mBottomOptionContainer, ALPHA, 0f, 1f);
        alphaAnim.setDuration(300);
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mBottomOptionContainer.setVisibility(VISIBLE);
            }
        });

        int fromTopMargin;
        int toTopMargin;
        int fromBottomMargin;
        int toBottomMargin;

        // From and to values match the margins set by showDefaultContent and showVotedView; change
        // them together.
        if (mViewStyle == ViewStyle.CARD_HOME) {
            fromTopMargin = DensityUtil.dp2px(24f);
            toTopMargin = DensityUtil.dp2px(16f);
            fromBottomMargin = DensityUtil.dp2px(4f);
            toBottomMargin = DensityUtil.dp2px(4f);
        } else {
            fromTopMargin = DensityUtil.dp2px(28f);
            toTopMargin = DensityUtil.dp2px(20f);
            fromBottomMargin = DensityUtil.dp2px(8f);
            toBottomMargin = DensityUtil.dp2px(16f);
        }
        final ValueAnimator topMarginAnim = ValueAnimator.ofInt(fromTopMargin, toTopMargin);
        topMarginAnim.setDuration(300l);

        topMarginAnim.addUpdateListener((ValueAnimator animation) -> {
            int value = (int) animation.getAnimatedValue();
            LinearLayout.LayoutParams params = (LayoutParams) mOptionContainer.getLayoutParams();
            params.topMargin = value;
            mOptionContainer.setLayoutParams(params);
        });


        final ValueAnimator bottomMarginAnim = ValueAnimator.ofInt(fromBottomMargin, toBottomMargin);
        bottomMarginAnim.setDuration(300l);

        bottomMarginAnim.addUpdateListener((ValueAnimator animation) -> {
            int value = (int) animation.getAnimatedValue();
            LinearLayout.LayoutParams params = (LayoutParams) mOptionContainer.getLayoutParams();
            params.bottomMargin = value;
            mOptionContainer.setLayoutParams(params);
        });

        // Android also calls onAnimationEnd after cancel, so the flag clears when setData cancels
        // the set for a new vote as well.
        mShowVoteResultAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isAnimatorRunning = false;
            }
        });


        // The text/rate set and the 700 ms weight animation start together. The bottom row fade
        // and both margin animations start when the text/rate set ends at about 450 ms, while the
        // weights are still moving.
        mShowVoteResultAnim.play(showOptionRateSet).with(weightAnim).before(alphaAnim)
                .before(topMarginAnim).before(bottomMarginAnim);

        mShowVoteResultAnim.start();
    }

    /**
     * Writes the stored weights straight into the params without setLayoutParams; callers rely on
     * the next layout pass to apply them.
     */
    private void changeOptionWeight() {
        AppLogger.info("changeOptionWeight  , mLeftWeight: " + mLeftWeight + "   , mRightWeight: " + mRightWeight);
        LinearLayout.LayoutParams params = (LayoutParams) mLeft.getLayoutParams();
        params.weight = mLeftWeight;

        params = (LayoutParams) mRight.getLayoutParams();
        params.weight = mRightWeight;
    }


    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    /**
     * Pending follow and login actions run only when visibility becomes VISIBLE, follow first, and
     * each is cleared so it runs at most once.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != View.VISIBLE) {
            return;
        }

        if (mFollowAction != null) {
            mFollowAction.run();
            mFollowAction = null;
        }

        if (mLoginAction != null) {
            mLoginAction.run();
            mLoginAction = null;
        }
    }
}
