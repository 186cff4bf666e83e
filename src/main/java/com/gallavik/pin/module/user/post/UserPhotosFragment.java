/*
 * Abstract profile tab that shows a user's photos in a two-column grid bound to a
 * UserPhotoListViewModel subclass. onViewCreated sets up the views, hands the fragment arguments
 * to the view model, and then calls doBindings(), which links "dataList" to the RecyclerView and
 * subscribes to view-model events. Tapping an item opens a detail dialog whose dismissal commits
 * pending unlikes; a long-press goes to a subclass hook; delete events drive a progress dialog.
 * The loading, error and empty views are restyled here, and an optional listener is told the photo
 * count.
 */
package com.gallavik.pin.module.user.post;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.popup.MenuDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Collections;

/**
 * 个人中心 - 个人作品/表情包 页面 fragment
 */
public abstract class UserPhotosFragment<T extends UserPhotoListViewModel> extends WeltezoBaseFragment<T> implements MainTabClickListener {

    /**
     * Argument keys read in onViewCreated; subclasses fill them in their factory methods.
     */
    protected static final String ARG_USER = "arg_user";
    protected static final String ARG_USER_ID = "arg_user_id";
    protected static final String ARG_FROM_USER_POST = "arg_from_user_post";

    /**
     * Top margin shared by the loading progress bar, the error icon and the empty icon, so all
     * three state views start at the same height.
     */
    private static final int ERROR_VIEW_TOP_MARGIN = DensityUtil.dp2px(30f);

    protected RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;

    /**
     * Holds the loading dialog between a delete's start and its outcome; null when none is held.
     */
    private Dialog mDialog;

    /**
     * Optional; it is told the total when content appears and 0 when the empty view appears.
     */
    protected OnGetUserPhotoCountListener mOnGetUserPhotoCountListener;

    public void setOnGetUserPhotoCountListener(OnGetUserPhotoCountListener onGetUserPhotoCountListener) {
        mOnGetUserPhotoCountListener = onGetUserPhotoCountListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Missing arguments fall back to from-user-post true, no User and id 0. These values reach
        // the view model before doBindings() registers the handlers that read them.
        vm().setFromUserPost(getArgumentsSafe().getBoolean(ARG_FROM_USER_POST, true));
        vm().setUserInfo((User) getArgumentsSafe().getParcelable(ARG_USER), getArgumentsSafe().getLong(ARG_USER_ID, 0));
        doBindings();
    }

    private void initViews(View view) {
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setReboundInterpolator(input-> EaseInterpolators.reboundInterpolator.getInterpolation(input));
        // Pull-down refresh is turned off; the component only ties the layout to the view model's
        // loading state.
        mRefreshLayout.setEnableRefresh(false);
        new SmartRefreshComponent(mRefreshLayout, getViewDelegate(), vm()).bindLoadingState();
        mRecyclerView = view.findViewById(R.id.recycler_view);
        // With no item animator, the view model's single inserts and removals show at once,
        // without animation.
        mRecyclerView.setItemAnimator(null);
        addExposureViewContainer(mRecyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // In this 2-column grid, column parity picks which side gets half the spacing.
        // Neighbouring columns together get one full spacing; a 10px spacing gives 5px + 5px.
        final int spacing = DensityUtil.dp2px(5);
        // left and right get half the spacing depending on the column parity, bottom the full spacing
        SpaceItemDecoration decoration = new SpaceItemDecoration(0, 14,
                (side, position, index) -> {
                    // With spacing s, an even index gets left 0 and right s/2, and an odd index
                    // gets left s/2 and right 0. The outer edges therefore get 0 and every item
                    // gets s below. With integer division an odd s such as 11 gives a 5 + 5 gap.
                    switch (side) {
                        case SpaceItemDecoration.SIDE_LEFT:
                            return index % 2 == 0 ? 0 : spacing / 2;
                        case SpaceItemDecoration.SIDE_RIGHT:
                            return index % 2 == 0 ? spacing / 2 : 0;
                        case SpaceItemDecoration.SIDE_BOTTOM:
                            return spacing;
                        default:
                            return 0;
                    }
                });
        mRecyclerView.addItemDecoration(decoration);
    }

    protected void doBindings() {
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setClickHandler("", (ListItemViewEventHandler<UserPhoto>)
                        (eventName, position, item, extra, view) -> {
                            // The source tag for the detail dialog comes from two flags. From user
                            // post and self gives "personal_emotion", and from user post but not
                            // self gives "user_emotion". Otherwise isSelf() chooses between
                            // "personal_like" and "user_like".
                            UserPhotoDetailDialogFragment fragment;
                            if (vm().isFromUserPost()) {
                                if (vm().isSelf()) {
                                    fragment = UserPhotoDetailDialogFragment.newInstance(position, "personal_emotion");
                                } else {
                                    fragment = UserPhotoDetailDialogFragment.newInstance(position, "user_emotion");
                                }
                            } else {
                                fragment = UserPhotoDetailDialogFragment.newInstance(position,
                                        vm().isSelf() ? "personal_like" : "user_like");
                            }
                            // Unlikes made inside the dialog only hide items; dismissing the
                            // dialog commits them through removeUnlikeItems().
                            fragment.setOnDismissListener(new WeltezoBaseDialogFragment.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogFragment dialog) {
                                    vm().removeUnlikeItems();
                                }
                            });
                            fragment.showFragment(getChildFragmentManager());
                        })
                .setLongClickHandler("", new ListItemViewEventHandler<UserPhoto>() {
                    @Override
                    public void onListItemViewEvent(String event, int position, UserPhoto userPhoto, Object extra, Object view) {
                        // Null items are ignored; the rest go to handleItemLongClick, which does
                        // nothing unless a subclass overrides it.
                        if (userPhoto == null) {
                            return;
                        }
                        handleItemLongClick(position, userPhoto);
                    }
                })
                .addItemBinder(new UserPosterItemBinder())
                .build();
        // The grid starts empty until the view model sets "dataList".
        vm().bind("dataList", Collections.emptyList(), recyclerViewBinding);

        vm().bindVmEventHandler(UserPhotoListViewModel.VM_EVENT_SCROLL_TO_POSITION, new VmEventHandler<Integer>() {
            @Override
            public void onEvent(Integer position) {
                boolean isValid = position >= 0 & mRecyclerView.getLayoutManager() != null;
                if (isValid) {
                    mRecyclerView.getLayoutManager().scrollToPosition(position);
                }
            }
        });

        // The three delete events pair up: start opens the progress dialog, failure closes it with
        // a short toast, and success closes it and reloads the list even though delete() already
        // removed the item locally.
        vm().bindVmEventHandler(UserPhotoListViewModel.VME_DELETE_START, new VmEventHandler() {
            @Override
            public void onEvent(Object o) {
                showProgressDialog();
            }
        });
        vm().bindVmEventHandler(UserPhotoListViewModel.VME_DELETE_FAILURE, new VmEventHandler() {
            @Override
            public void onEvent(Object o) {
                hideProgressDialog();
                ToastUtils.showShort("删除失败");
            }
        });
        vm().bindVmEventHandler(UserPhotoListViewModel.VME_DELETE_SUCCESS, new VmEventHandler() {
            @Override
            public void onEvent(Object o) {
                hideProgressDialog();
                vm().refresh();
            }
        });
    }

    private void showProgressDialog() {
        // A dialog is created only when none is held, so repeated start events still show a single
        // dialog.
        if (mDialog == null) {
            mDialog = DialogUtils.showLottieLoading(getContext(), "处理中...", false, true);
        }
    }

    private void hideProgressDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The reference is cleared even when the dialog was already gone, so the next start builds
        // a new one.
        mDialog = null;
    }

    /**
     * Offers a one-item delete menu; choosing index 0 asks the view model to delete the photo. A
     * null photo shows no menu.
     */
    protected void showActionOptionDialog(final UserPhoto photo){
        if (photo == null){
            return;
        }
        new MenuDialog(getContext())
                .addItems(MenuDialog.deleteItem)
                .setOnItemClickListener((which, text) -> {
                    if (which == 0){
                        vm().requestDelete(photo);
                    }
                })
                .show();
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // The first-load state is reset before every page-init refresh.
        vm().resetFirstTimeToRefresh();
        vm().refresh();
    }

    public void onUserLogin() {
        // The loading view appears before the view model clears the list and reloads for the new
        // user.
        getViewDelegate().showLoading();
        vm().onUserLogin();
    }

    @Override
    protected void onContentViewShown(View view) {
        super.onContentViewShown(view);
        if (mOnGetUserPhotoCountListener != null) {
            // Reports the view model's total each time the content view appears.
            mOnGetUserPhotoCountListener.getUserPhotoCount(vm().getTotal());
        }
    }

    @Override
    protected void onLoadingViewShown(View view) {
        super.onLoadingViewShown(view);
        ProgressBar mProgressBar = StateViewFinder.findProgressBar(view);
        // Only a FrameLayout root gets its progress bar moved to top centre with the shared
        // margin; the bar's layout params are cast to FrameLayout.LayoutParams.
        if (view instanceof FrameLayout){
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mProgressBar.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
            layoutParams.topMargin = ERROR_VIEW_TOP_MARGIN;
            mProgressBar.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onTabClick() {
        if (mRecyclerView != null){
            ViewUtils.scrollToTop(mRecyclerView);
        }
    }

    @Override
    protected void onErrorViewShown(View view) {
        super.onErrorViewShown(view);
        // The error view is aligned to the top centre, its icon is pushed down by the shared
        // margin and its message text is hidden.
        if (view instanceof LinearLayout){
            ((LinearLayout) view).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        }
        ImageView mErrorIcon = StateViewFinder.findErrorImageView(view);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mErrorIcon.getLayoutParams();
        layoutParams.topMargin = ERROR_VIEW_TOP_MARGIN;
        mErrorIcon.setLayoutParams(layoutParams);
        TextView mInfoView = StateViewFinder.findErrorTextView(view);
        mInfoView.setVisibility(View.GONE);
    }

    @Override
    public void onErrorClick(View errorView) {
        super.onErrorClick(errorView);
        // Tapping the error view retries with a full refresh.
        vm().refresh();
    }

    @Override
    protected void onEmptyViewShown(View view) {
        super.onEmptyViewShown(view);
        if (view instanceof LinearLayout){
            ((LinearLayout) view).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        }
        ImageView mEmptyIcon = StateViewFinder.findEmptyImageView(view);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mEmptyIcon.getLayoutParams();
        layoutParams.topMargin = ERROR_VIEW_TOP_MARGIN;
        mEmptyIcon.setLayoutParams(layoutParams);
        TextView mInfoView = StateViewFinder.findEmptyInfoView(view);
        // The empty message comes from the subclass; the listener is then told the count is 0.
        mInfoView.setText(emptyDescText());

        if (mOnGetUserPhotoCountListener != null) {
            mOnGetUserPhotoCountListener.getUserPhotoCount(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addExposureViewContainer in initViews.
        removeExposureViewContainer(mRecyclerView);
    }

    protected abstract String emptyDescText();

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_user_post;
    }

    /**
     * Does nothing by default; subclasses decide what a long-press does.
     */
    protected void handleItemLongClick(int position, UserPhoto item) {

    }

    /**
     * Receives a photo count from this fragment's state callbacks and from subclasses.
     */
    public interface OnGetUserPhotoCountListener {

        void getUserPhotoCount(int photoCount);

    }
}
