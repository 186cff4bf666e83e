/*
 * Shows one hash tag's templates as a horizontally paging gallery in a full-screen dialog, with a
 * blurred backdrop taken from the template under the centre. onViewCreated reads the arguments,
 * initView wires the views, and doBinding connects them to the view model, whose loading-state
 * observer switches between loading, error, empty and content panels; onPageInit then starts the
 * first load. When a scroll settles, the backdrop is updated from the new page, and scrolling near
 * the end asks for the next page. The apply button requests storage permission before it opens
 * poster editing. Every dismissal passes through a fade-out guarded by isDismissAnimStarted, and
 * the bitmap passed in is recycled once the dialog is dismissed.
 */
package com.gallavik.pin.module.hashtag;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.scwang.smart.refresh.horizontal.SmartRefreshHorizontal;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.module.edit.poster.PermissionHelper;
import com.gallavik.pin.module.edit.poster.pojo.HashTag;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.utils.PosterStatManager;
import com.gallavik.pin.widget.gallery.GalleryRecyclerView;

import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The page name matches the "topic_detail" category used by the apply-click stat event. The class
 * implements OnKeyListener so the back key goes through the animated dismiss instead of the
 * dialog's default cancel.
 */
@PageName("topic_detail")
public class HashTagTemplateListDialogFragment extends WeltezoBaseDialogFragment<HashTagTemplateListViewModel>
        implements DialogInterface.OnKeyListener {

    /**
     * Each factory sets either ARG_HASH_TAG or ARG_HASH_TAG_ID, never both; the template id and
     * bitmap are set by both.
     */
    private static final String ARG_HASH_TAG = "arg_hash_tag";
    private static final String ARG_HASH_TAG_ID = "arg_hash_tag_id";
    private static final String ARG_TEMPLATE_ID = "arg_template_id";
    private static final String ARG_BITMAP = "ARG_BITMAP";
    /**
     * Pages left before the end that trigger loadMore: with 20 items, a last visible position of
     * 17 (>= 20 - 3) loads more.
     */
    private static final int LAST_COUNT_TO_LOAD_MORE = 3;

    private SmartRefreshHorizontal mSmartRefreshLayout;

    private TextView mTvTitle;
    private TextView mTvCountText;
    private GalleryRecyclerView mTemplateList;
    private Button mBtnApply;

    private View mRootContainer;
    private TransitionDrawable mTransitionDrawable;
    private View mErrorContainer;
    private View mEmptyContainer;
    private View mLoadingContainer;

    private View mContentContainer;

    /**
     * Starts at -1 so the first settled scroll always differs from it and updates the backdrop.
     */
    private int mCurrentSelectedPosition = -1;
    /**
     * Set when the fade-out starts; later dismiss() calls are ignored while it is true.
     */
    private boolean isDismissAnimStarted;
    private OnDismissAnimStartListener mOnDismissAnimStartListener;
    /**
     * Null when built by id; then mHashTagId carries the identity, and it stays 0 otherwise.
     */
    private HashTag mHashTag;
    /**
     * Fallback backdrop used while no template image is loaded; recycled in onDismiss.
     */
    private Bitmap mBitmap;

    /**
     * Set only on the first STATE_SUCCESS so the first-content setup (panel, backdrop, start
     * position) runs once.
     */
    private boolean isAlreadyHasData;
    private int mHashTagId;
    /**
     * Template the gallery should open on; stays 0 if not supplied.
     */
    private long mCurrentTemplateId;

    /**
     * The listener is called when the dismiss fade-out begins, not when the dialog is gone.
     */
    public void setOnDismissAnimStartListener(OnDismissAnimStartListener onDismissAnimStartListener) {
        mOnDismissAnimStartListener = onDismissAnimStartListener;
    }

    /**
     * Builds the dialog from a full HashTag; statPageShowPublicParams can then report its id.
     */
    public static HashTagTemplateListDialogFragment newInstance(HashTag hashTag, long templateId, Bitmap bitmap) {
        HashTagTemplateListDialogFragment fragment = new HashTagTemplateListDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_HASH_TAG, hashTag);
        args.putLong(ARG_TEMPLATE_ID, templateId);
        args.putParcelable(ARG_BITMAP, bitmap);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the dialog from an id only, so mHashTag stays null and the view model receives just
     * the id.
     */
    public static HashTagTemplateListDialogFragment newInstance(int hashTagId, long templateId, Bitmap bitmap) {
        HashTagTemplateListDialogFragment fragment = new HashTagTemplateListDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_HASH_TAG_ID, hashTagId);
        args.putLong(ARG_TEMPLATE_ID, templateId);
        args.putParcelable(ARG_BITMAP, bitmap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.HashTagTemplateListDialogStyle;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read here rather than in onCreate, so they are in place before initView
        // and doBinding use them.
        mHashTag = getArgumentsSafe().getParcelable(ARG_HASH_TAG);
        mHashTagId = getArgumentsSafe().getInt(ARG_HASH_TAG_ID, 0);
        mCurrentTemplateId = getArgumentsSafe().getLong(ARG_TEMPLATE_ID, 0);
        mBitmap = getArgumentsSafe().getParcelable(ARG_BITMAP);
        // At least one identifier is required. Returning before initView leaves mRootContainer
        // null, so dismiss() skips the fade and closes at once.
        if (mHashTag == null && mHashTagId == 0) {
            ToastUtils.showShort("数据缺失");
            dismiss();
            return;
        }
        initView(view);
        doBinding();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Posts true on attach and false on detach on the default bus, so subscribers can track
        // whether this dialog is attached.
        EventBus.getDefault().post(new BooleanHolder(true));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().post(new BooleanHolder(false));
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        // topic_id is added only when the dialog was built from a HashTag; the id-only factory
        // adds nothing.
        Map<String, String> map = super.statPageShowPublicParams();
        HashTag hashTag = getArgumentsSafe().getParcelable(ARG_HASH_TAG);
        if (hashTag != null) {
            map.put("topic_id", String.valueOf(hashTag.id));
        }
        return map;
    }

    private void initView(View view) {
        mSmartRefreshLayout = view.findViewById(R.id.refreshLayout);
        // Fills the screen height minus 48dp.
        mSmartRefreshLayout.getLayoutParams().height = DensityUtil.getScreenHeight() - DensityUtil.dp2px(48);

        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        mSmartRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()).setDrawableSize(20).setFinishDuration(0));
        // Pull-to-refresh is off; only the load-more footer at the end of the horizontal list is
        // used.
        mSmartRefreshLayout.setEnableRefresh(false);
        mSmartRefreshLayout.setReboundInterpolator(input -> EaseInterpolators.REBOUND.getInterpolation(input));
        mSmartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Halts any fling of the gallery before the view model fetches the next page.
                mTemplateList.stopScroll();
                mTemplateList.stopNestedScroll();
                vm().loadMore();
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Reached only if refresh is enabled again, since it is turned off above.
                vm().refresh();
            }
        });
        ViewUtils.setThrottledClickListener((ImageView) view.findViewById(R.id.close), v -> dismiss());
        mTvTitle = view.findViewById(R.id.title);
        mTvCountText = view.findViewById(R.id.count_text);
        mTemplateList = view.findViewById(R.id.template_list);
        mTemplateList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only when scrolling has settled on a page other than the recorded one, so
                // repeated idle events on the same page don't reload the backdrop.
                if (mCurrentSelectedPosition != mTemplateList.getScrolledPosition()
                        && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mCurrentSelectedPosition = mTemplateList.getScrolledPosition();
                    Template template = vm().getDataByPosition(mCurrentSelectedPosition);
                    updateBg(template);
                }
                // 懒加载
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loading is also triggered here without the footer. Example: 4 items, last
                // visible 3: 3 > 3 fails, so very short lists never load more from scrolling.
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                int totalDataCount = vm().getCount();
                if (lastPosition > LAST_COUNT_TO_LOAD_MORE && lastPosition >= totalDataCount - LAST_COUNT_TO_LOAD_MORE) {
                    vm().loadMore();
                }
            }
        });
        mBtnApply = view.findViewById(R.id.apply);
        DrawableUtils.roundCorners(mBtnApply, DensityUtil.dp2px(24));
        ViewUtils.setThrottledClickListener(mBtnApply, v -> {
            // Uses the page currently under the gallery, not mCurrentSelectedPosition, which only
            // changes once a scroll has settled.
            Template template = vm().getDataByPosition(mTemplateList.getScrolledPosition());
            goToPosterEditPage(template);
            // The stat event is sent straight away, before the asynchronous permission result
            // arrives.
            StatUtil.newEvent("topic_detail", "template_use")
                    .addParam("template_id", template.id())
                    .send();
        });

        mRootContainer = view.findViewById(R.id.root_container);

        // The shared error layout is restyled here: its background is cleared, its image and
        // button are replaced, and its text is hidden. The button retries the full loadData.
        mErrorContainer = view.findViewById(R.id.error_container);
        mErrorContainer.setBackground(null);
        ((ImageView) view.findViewById(R.id.iv_error)).setImageResource(R.drawable.ic_empty);
        view.findViewById(R.id.tv_error).setVisibility(View.GONE);
        TextView btnError = view.findViewById(R.id.btn_error);
        btnError.getLayoutParams().width = DensityUtil.dp2px(154);
        btnError.getLayoutParams().height = DensityUtil.dp2px(40);
        btnError.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primarytheme2));
        btnError.setText("抢救信号");
        btnError.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
        DrawableUtils.roundCorners(btnError, DensityUtil.dp2px(25));
        ViewUtils.setThrottledClickListener(btnError, v -> vm().loadData());
        // The empty panel is restyled the same way, with white text and no background; tapping
        // tv_empty retries loadData.
        mEmptyContainer = view.findViewById(R.id.empty_container);
        TextView tvEmptyInfo = view.findViewById(R.id.tv_empty_info);
        String emptyInfo = "暂无数据";
        tvEmptyInfo.setText(emptyInfo);
        tvEmptyInfo.setTextColor(Color.WHITE);
        mEmptyContainer.setBackground(null);
        ViewUtils.setThrottledClickListener(view.findViewById(R.id.tv_empty), v -> vm().loadData());
        mLoadingContainer = view.findViewById(R.id.loading_container);
        mContentContainer = view.findViewById(R.id.content_container);

        // Sets the first backdrop from mBitmap or a dark colour, and shows the loading panel until
        // the view model reports a state.
        updateBg(null);
        showLoading();

        // The whole dialog fades in over 300ms; startDismissAnim fades the same view back out.
        mRootContainer.setAlpha(0);
        mRootContainer.animate().alpha(1).setDuration(300).setInterpolator(EaseInterpolators.STANDARD).start();
        // Paired with removeExposureViewContainer in onDestroyView.
        addExposureViewContainer(mTemplateList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeExposureViewContainer(mTemplateList);
    }

    @SuppressLint({"AutoDispose", "CheckResult"})
    private void goToPosterEditPage(final Template template) {
        // On a true result it opens poster editing with a "topic_detail"/"template_use" stat key
        // and dismisses; on false it shows a toast and the dialog stays open. Errors are only
        // logged.
        PermissionHelper.requestStoragePermission(this).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                handlePermissionResult((Boolean) o);
            }

            public void handlePermissionResult(Boolean ok) throws Exception {
                if (ok) {
                    ActivityNavigator.startPosterEdit(getActivity(), template,
                            PosterStatManager.joinKey("topic_detail", "template_use"),
                            PosterStatManager.generateStatId(template));
                    dismiss();
                } else {
                    ToastUtils.showShort("请在设置界面开启相关权限");
                }
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                handleError((Throwable) o);
            }

            public void handleError(Throwable throwable) throws Exception {
                AppLogger.d(Log.getStackTraceString(throwable));
            }
        });
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Routes key events to onKey.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(this);
        return dialog;
    }

    /**
     * Title and count text slide down from 20dp above, and the apply button slides up from 30dp
     * below, over 300ms; the list only fades in over 200ms.
     */
    private void startShowContentAnimation() {
        mTvTitle.setAlpha(0);
        mTvTitle.setTranslationY(-DensityUtil.dp2px(20));
        mTvTitle.animate().alpha(1).translationY(0).setDuration(300).setInterpolator(EaseInterpolators.STANDARD).start();

        mTvCountText.setAlpha(0);
        mTvCountText.setTranslationY(-DensityUtil.dp2px(20));
        mTvCountText.animate().alpha(1).translationY(0).setDuration(300).setInterpolator(EaseInterpolators.STANDARD).start();

        mBtnApply.setAlpha(0);
        mBtnApply.setTranslationY(DensityUtil.dp2px(30));
        mBtnApply.animate().alpha(1).translationY(0).setDuration(300).setInterpolator(EaseInterpolators.STANDARD).start();

        mTemplateList.setAlpha(0);
        mTemplateList.animate().alpha(1).setDuration(200).setInterpolator(EaseInterpolators.STANDARD).start();
    }

    private void updateBg(Template template) {
        // A template with an image gets a blurred, clipped crossfade loaded by Glide. Otherwise
        // the backdrop falls back to mBitmap blurred without clipping, or to a solid dark colour
        // when there is no bitmap.
        if (template != null && !TextUtils.isEmpty(template.imgUrl)) {
            Glide.with(mRootContainer).asBitmap()
                    .load(template.imgUrl)
                    .into(new SimpleTarget() {
                        @Override
                        public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                            applyBlurredBackground((Bitmap) resource, transition);
                        }

                        public void applyBlurredBackground(@NonNull Bitmap resource,
                                                           @Nullable Transition<? super Bitmap> transition) {
                            BitmapDrawable foregroundDrawable = getBlurBitmapDrawable(resource, true);
                            // Null means the loaded bitmap was already recycled, so the current
                            // backdrop is kept.
                            if (foregroundDrawable == null) {
                                return;
                            }
                            // The current background becomes layer 0 (for an earlier
                            // TransitionDrawable, only its top layer), and the new blur fades in
                            // over it in 200ms. The very first image is set directly with no fade.
                            Drawable backgroundDrawable = mRootContainer.getBackground();
                            if (backgroundDrawable instanceof TransitionDrawable) {
                                backgroundDrawable = ((TransitionDrawable) backgroundDrawable).getDrawable(1);
                            }
                            if (backgroundDrawable == null) {
                                mRootContainer.setBackground(foregroundDrawable);
                            } else {
                                if (mTransitionDrawable != null) {
                                    mTransitionDrawable = null;
                                }
                                Drawable[] arrayDrawable = new Drawable[2];
                                arrayDrawable[0] = backgroundDrawable;
                                arrayDrawable[1] = foregroundDrawable;
                                mTransitionDrawable = new TransitionDrawable(arrayDrawable);
                                mRootContainer.setBackgroundDrawable(mTransitionDrawable);
                                mTransitionDrawable.startTransition(200);
                            }
                        }
                    });
        } else {
            // Used for updateBg(null) in initView and whenever the template has no image URL.
            if (mBitmap == null) {
                mRootContainer.setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.black_85_p));
            } else {
                mRootContainer.setBackground(getBlurBitmapDrawable(mBitmap, false));
            }
        }
    }

    /**
     * Returns null for a null or recycled bitmap. With clip, the scale is 20dp over screen height,
     * e.g. 60px / 2400px = 0.025; without clip it stays 1.
     */
    private BitmapDrawable getBlurBitmapDrawable(Bitmap resource, boolean clip) {
        if (resource == null || resource.isRecycled()) {
            return null;
        }
        float scale = 1f;
        if (clip) {
            int radius = DensityUtil.dp2px(20);
            scale = radius * 1.0f / DensityUtil.getScreenHeight();
        }

        // Blur radius 20, with black_65_p passed as the tint colour.
        resource = BitmapUtils.blurBitmap(getContext(), resource, 20, scale, ContextCompat.getColor(getContext(), R.color.black_65_p));
        return new BitmapDrawable(getResources(), resource);
    }

    private void doBinding() {
        // Both identifiers are passed; one of them may be 0 or null, as checked in onViewCreated.
        vm().setHashTagInfo(mHashTagId, mHashTag);
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mTemplateList)
                .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false))
                .addItemBinder(new HashTagTemplateItemBinder())
                .build();
        // The list adapter starts empty and is filled from the view model's "dataList".
        vm().bind("dataList", Collections.emptyList(), binding);
        // These are starting gallery settings; initPosition is set again with the requested
        // template's index once the first data arrives.
        mTemplateList.initFlingSpeed(9000)
                .initPageParams(0, 24)
                .setAnimFactor(0.1f)
                .initPosition(0)
                .setUp();

        vm().bindVmEventHandler("vm_total_count", new VmEventHandler<Integer>() {
            @Override
            public void onEvent(Integer integer) {
                handleTotalCount(integer);
            }

            public void handleTotalCount(Integer totalCount) {
            }
        });

        // Title and count text are filled by the view model rather than from mHashTag directly.
        vm().bind("key_hash_tag_name", mTvTitle);
        vm().bind("key_hash_tag_desc", mTvCountText);

        vm().bind("dataLoadingState", new ValueObserver<ListPageViewModel.State>() {
            @Override
            protected void onValueChanged(ListPageViewModel.State state) {
                switch (state) {
                    case STATE_INIT_REFRESHING:
                        showLoading();
                        break;
                    // Shows the full error panel and ends whichever header or footer animation is
                    // running.
                    case STATE_ERROR:
                        showError();
                        if (isRefreshing()) {
                            mSmartRefreshLayout.finishRefresh();
                        }
                        if (isLoading()) {
                            mSmartRefreshLayout.finishLoadMore();
                        }
                        break;
                    // No templates at all: load-more is disabled and the empty panel is shown.
                    case STATE_NO_DATA:
                        if (isRefreshing()) {
                            mSmartRefreshLayout.finishRefresh();
                        }
                        if (isLoading()) {
                            mSmartRefreshLayout.finishLoadMore();
                        }
                        mSmartRefreshLayout.setEnableLoadMore(false);
                        showEmpty();
                        break;
                    // Marks the footer as having no more data. If nothing was shown yet, it shows
                    // content, takes the backdrop from item 0 and jumps to the requested template.
                    case STATE_NO_MORE_DATA:
                        if (isRefreshing()) {
                            mSmartRefreshLayout.finishRefresh();
                            mSmartRefreshLayout.setNoMoreData(true);
                        }
                        mSmartRefreshLayout.finishLoadMoreWithNoMoreData();

                        // isAlreadyHasData is not set in this branch, so this setup runs again on
                        // each such state until a STATE_SUCCESS arrives.
                        if (!isAlreadyHasData) {
                            showContent();
                            updateBg(vm().getDataByPosition(0));
                            mTemplateList.initPosition(vm().getDataIndexByTemplateId(mCurrentTemplateId));
                        }

                        break;
                    case STATE_SUCCESS:
                        // The backdrop comes from item 0 even though initPosition may move to
                        // another index; the scroll listener updates it once a scroll settles.
                        if (!isAlreadyHasData) {
                            isAlreadyHasData = true;
                            showContent();
                            updateBg(vm().getDataByPosition(0));
                            mTemplateList.initPosition(vm().getDataIndexByTemplateId(mCurrentTemplateId));
                        }
                        if (isRefreshing()) {
                            mSmartRefreshLayout.finishRefresh();
                        }
                        if (isLoading()) {
                            // Ends the footer with no delay, and load-more is enabled again in
                            // case STATE_NO_DATA had disabled it.
                            mSmartRefreshLayout.finishLoadMore(0);
                        }
                        mSmartRefreshLayout.setEnableLoadMore(true);
                        break;
                    // Refresh and load-more failures keep the current content and only show a
                    // toast.
                    case STATE_REFRESH_ERROR:
                        if (isRefreshing()) {
                            mSmartRefreshLayout.finishRefresh();
                        }
                        ToastUtils.showShort("刷新失败");
                        break;
                    case STATE_LOAD_MORE_ERROR:
                        if (isLoading()) {
                            mSmartRefreshLayout.finishLoadMore();
                        }
                        ToastUtils.showShort("加载失败");
                        break;
                }
            }
        });
    }

    /**
     * Both checks read the layout's own state, so the finish calls run only while that animation
     * is active.
     */
    private boolean isRefreshing() {
        return mSmartRefreshLayout.getState() == RefreshState.Refreshing;
    }

    private boolean isLoading() {
        return mSmartRefreshLayout.getState() == RefreshState.Loading;
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // The panels are not changed here; the observer bound in doBinding reacts to the states
        // this load produces.
        vm().loadData();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.dialog_hash_tag_template_list;
    }

    @Override
    public void dismiss() {
        if (!isDismissAnimStarted) {
            startDismissAnim();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The bitmap is recycled only after the dialog is actually dismissed, after the fade-out
        // has ended.
        super.onDismiss(dialog);
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private void startDismissAnim() {
        // The flag is set before the early return as well, so the immediate close path also
        // ignores repeat calls.
        isDismissAnimStarted = true;
        // Views are not set up yet, so there is nothing to animate
        if (mRootContainer == null) {
            super.dismiss();
            return;
        }
        // Fades out over 200ms, notifying the listener when the fade starts and closing when it
        // ends.
        mRootContainer.clearAnimation();
        mRootContainer.animate()
                .alpha(0)
                .setDuration(200)
                .setInterpolator(EaseInterpolators.STANDARD)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (mOnDismissAnimStartListener != null) {
                            mOnDismissAnimStartListener.onAnimStart();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The qualified super call is needed inside the listener; this.dismiss()
                        // would return at once because isDismissAnimStarted is already true.
                        HashTagTemplateListDialogFragment.super.dismiss();
                    }
                })
                .start();
    }

    /**
     * The four panels are mutually exclusive; each show method makes exactly one of them visible.
     */
    private void showLoading() {
        mLoadingContainer.setVisibility(View.VISIBLE);
        mContentContainer.setVisibility(View.GONE);
        mEmptyContainer.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.GONE);
    }

    private void showError() {
        mLoadingContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.GONE);
        mEmptyContainer.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        mLoadingContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.GONE);
        mEmptyContainer.setVisibility(View.VISIBLE);
        mErrorContainer.setVisibility(View.GONE);
    }

    /**
     * The entrance animation replays each time content is shown.
     */
    private void showContent() {
        mLoadingContainer.setVisibility(View.GONE);
        mContentContainer.setVisibility(View.VISIBLE);
        mEmptyContainer.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.GONE);
        startShowContentAnimation();
    }

    /**
     * Implemented by callers that must react as soon as the dialog starts fading out.
     */
    public interface OnDismissAnimStartListener {
        void onAnimStart();
    }
}
