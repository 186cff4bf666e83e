/*
 * Shows a bottom dialog with like ("pick"), share and copy actions for one article sentence, and
 * lists the sentence's like count and liker avatars. newInstance puts the view model, sentence,
 * share-card path and auto-like flag straight into fields. onViewCreated wires the three buttons
 * and binds three view-model like-status events, then draws the initial state. Like taps only send
 * a request; the like and avatar views are redrawn when the success or error event comes back, and
 * success replaces mSentence with the sentence it carries. onStart sizes the window, and onDismiss
 * hands the final sentence back to the view model.
 */
package com.draratro.android.article.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.viewmodel.ArticleViewModel;
import com.draratro.android.log.AppLogger;
import com.draratro.android.res.ResManager;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.widget.OverlayImgContainer;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;

public class SayingActionDialogFragment extends WeltezoBaseDialogFragment {

    private LottieAnimationView mLikeLottieAnimationView;
    private ImageView mIvLikeView;
    private TextView mTvLike;
    private TextView mTvLikeCount;
    private ViewGroup mAvatarContainer;
    private OverlayImgContainer mAvatarImgContainer;

    /**
     * Receives like requests, emits the like-status events bound in onViewCreated, and is told
     * when the dialog closes.
     */
    private ArticleViewModel mArticleViewModel;

    /**
     * 是否是自动发送点赞请求
     */
    private boolean isAutoStartRequest;
    /**
     * Replaced by the sentence carried in each like-success event, so later reads of isLiked,
     * likeNum and likeUserAvatarList reflect the latest result.
     */
    private Article.Sentence mSentence;

    /**
     * Fetched at the end of onViewCreated; the copy listener reads it only on a tap, which comes
     * after that.
     */
    private ClipboardManager mClipboardManager;

    /**
     * Set when the view model reports a like request starting for this sentence's id.
     */
    private boolean isRequestStarted;

    /**
     * With six avatar URIs, subList(2, 6) keeps the last four.
     */
    private static final int MAX_AVATAR_COUNT = 4;

    private static final String CLIP_DATA_LABEL = "saying";
    private static final String PAGE_NAME = "post_detail";

    /**
     * Relative path appended to ResManager.getDetailPagePath(); when it is null or empty the share
     * button does nothing.
     */
    private String mCreateShareCardUrl;

    public static SayingActionDialogFragment newInstance(ArticleViewModel articleViewModel,
                                                         Article.Sentence sentence,
                                                         String createShareCardUrl,
                                                         boolean isAutoStartRequest) {
        SayingActionDialogFragment dialogFragment = new SayingActionDialogFragment();
        dialogFragment.mArticleViewModel = articleViewModel;
        dialogFragment.mSentence = sentence;
        dialogFragment.mCreateShareCardUrl = createShareCardUrl;
        dialogFragment.isAutoStartRequest = isAutoStartRequest;
        return dialogFragment;
    }


    @Override
    public int getTheme() {
        return R.style.CommentDialogStyle;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_saying_action_dialog;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View vContainer = view.findViewById(R.id.content_container);
        // content view 设置圆角
        float corner12 = DensityUtil.dp2px(12.0f);
        DrawableUtils.applyCornerRadii(vContainer, new float[]{corner12, corner12, 0f, 0f});
        // 吃掉底部点击事件
        ViewUtils.setThrottledClickListener(vContainer, v -> {

        });


        mAvatarContainer = view.findViewById(R.id.avatar_container);
        mAvatarImgContainer = view.findViewById(R.id.iv_avatars);
        mTvLikeCount = view.findViewById(R.id.tv_like_count_text);

        View likeContainer = view.findViewById(R.id.like_container);
        mIvLikeView = view.findViewById(R.id.iv_like);
        mLikeLottieAnimationView = view.findViewById(R.id.lottie_like);

        mTvLike = view.findViewById(R.id.tv_like);

        View shareContainer = view.findViewById(R.id.share_container);
        View copyContainer = view.findViewById(R.id.copy_container);


        final View shadowView = view.findViewById(R.id.shadow_view);
        ViewUtils.setThrottledClickListener(shadowView, v -> dismiss());

        ViewUtils.setThrottledClickListener(likeContainer, v -> {
            statClick("saying_like");
            // The request asks for the opposite of the current state, e.g. isLiked true asks to
            // unlike; the view is not touched here but redrawn from the success or error event.
            setDelayAction(LoginHelper.runAfterLogin(getContext(), isSuccess -> {
                // 点赞
                mArticleViewModel.requestChangeLikeStatus(mSentence, !mSentence.isLiked());
            }));
        });

        ViewUtils.setThrottledClickListener(shareContainer, v -> {
            // Without a card path the tap is ignored and no stat event is sent.
            if (TextUtils.isEmpty(mCreateShareCardUrl)) {
                return;
            }

            statClick("saying_share");

            // 分享：打开创建卡片页
            String fullUrl = ResManager.getDetailPagePath() + mCreateShareCardUrl;
            AppLogger.debug("openUrl: " + fullUrl);
            ActivityNavigator.startBrowser(getContext(), fullUrl, true);

            dismiss();

        });

        ViewUtils.setThrottledClickListener(copyContainer, v -> {
            // Copies only when there is text; an empty sentence gives neither a stat event nor a
            // toast.
            if (mSentence != null && !TextUtils.isEmpty(mSentence.content)) {
                // 复制到剪切板
                statClick("saying_copy");

                ClipData clip = ClipData.newPlainText(CLIP_DATA_LABEL, mSentence.content);
                mClipboardManager.setPrimaryClip(clip);

                ToastUtils.showShort("已复制");
            }
        });


        // getDialog() is null when the fragment is not shown as a dialog, so the call is guarded.
        if (getDialog() != null) {
            // 设置点击外部可取消
            getDialog().setCanceledOnTouchOutside(true);
        }

        // 如果需求自动点赞
        if (isAutoStartRequest) {
            // 需要判断用户是否登录了
            if (UserSession.getInstance().isLoggedIn()) {
                // When logged in, a request is sent with the sentence's current isLiked value;
                // when logged out, isLiked is cleared so the like view below draws the unliked
                // state.
                mArticleViewModel.requestChangeLikeStatus(mSentence, mSentence.isLiked());
            } else {
                mSentence.isLiked = 0;
            }
        }

        // The start event carries a sentence id; events for other sentences are ignored.
        mArticleViewModel.bindVmEventHandler("vme_change_saying_like_status_start", (VmEventHandler<Long>) sentenceId -> {
            if (sentenceId != null) {
                if (mSentence != null && sentenceId == mSentence.id) {
                    isRequestStarted = true;
                }
            }
        });

        // The success event's sentence becomes mSentence, so the like icon replays its animation
        // and the avatars and count come from the new data.
        mArticleViewModel.bindVmEventHandler("vme_change_saying_like_status_success", (VmEventHandler<Article.Sentence>) sentence -> {
            mSentence = sentence;
            updateLikeView(true);
            updateAvatarView();
        });

        // On error mSentence is unchanged, so redrawing returns the view to the stored like state.
        mArticleViewModel.bindVmEventHandler("vme_change_saying_like_status_error", errorCode -> {
            updateLikeView(true);
        });

        mClipboardManager = (ClipboardManager) AppContext.get().getSystemService(Context.CLIPBOARD_SERVICE);

        // Initial draw has no animation: a liked sentence shows the Lottie view parked on its last
        // frame.
        updateLikeView(false);
        updateAvatarView();
    }

    /**
     * Every action event is sent under page post_detail with the sentence id as post_id, type 7
     * and the sentence text.
     */
    private void statClick(String eventCode) {
        StatUtil.clickEvent(PAGE_NAME, eventCode)
                .put("post_id", mSentence.id)
                .put("type", 7)
                .putString("saying", mSentence.content)
                .send();
    }

    /**
     * The liked look needs both a liked sentence and a logged-in user. With withAnim the animation
     * restarts from progress 0; without it, it jumps to 1. In the unliked branch any running
     * animation is cancelled, the Lottie view is removed from layout and the static icon is shown.
     */
    private void updateLikeView(boolean withAnim) {
        if (mSentence.isLiked() && UserSession.getInstance().isLoggedIn()) {
            mTvLike.setText("Pick这句话");
            if (withAnim) {
                mLikeLottieAnimationView.setProgress(0f);
                mLikeLottieAnimationView.playAnimation();
            } else {
                // 没有动画
                mLikeLottieAnimationView.setProgress(1f);
            }
            mLikeLottieAnimationView.setVisibility(View.VISIBLE);
            // The static icon is made INVISIBLE, not GONE, so it keeps its space under the
            // animation.
            mIvLikeView.setVisibility(View.INVISIBLE);
        } else {
            mTvLike.setText("Pick这句话");
            if (mLikeLottieAnimationView.isAnimating()) {
                mLikeLottieAnimationView.cancelAnimation();
            }
            mLikeLottieAnimationView.setVisibility(View.GONE);
            mIvLikeView.setVisibility(View.VISIBLE);
        }

    }

    private void updateAvatarView() {
        // Animates the avatar row's visibility and text changes on the next layout.
        TransitionManager.beginDelayedTransition(mAvatarContainer);

        // The count text uses likeNum, not the avatar list size; zero or less hides the avatars.
        if (mSentence.likeNum <= 0) {
            mAvatarImgContainer.setVisibility(View.GONE);
            mTvLikeCount.setText("0人pick这句话");
        } else {
            int size = mSentence.likeUserAvatarList.size();
            if (size > MAX_AVATAR_COUNT) {
                mAvatarImgContainer.setImageUris(mSentence.likeUserAvatarList.subList(size - MAX_AVATAR_COUNT, size));
            } else {
                mAvatarImgContainer.setImageUris(mSentence.likeUserAvatarList);
            }
            mAvatarImgContainer.setVisibility(View.VISIBLE);
            mTvLikeCount.setText(String.format("%d人pick这句话", mSentence.likeNum));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Anchors the window to the bottom at full width and 212dp high, with a transparent
        // background and no dimming behind it.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = DensityUtil.dp2px(212f);
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0f);
        }
    }

    @Override
    public boolean isShowing() {
        // Reports not showing when no dialog exists.
        if (getDialog() == null) {
            return false;
        }
        return getDialog().isShowing();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Passes the last sentence state, including any server update, back to the view model.
        mArticleViewModel.onSayingActionDialogDismiss(mSentence);
    }

}
