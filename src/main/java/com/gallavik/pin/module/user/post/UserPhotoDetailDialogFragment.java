/*
 * Shows a horizontally paged dialog of a user's photos, opened at a given index and backed by a
 * photo-list view model fetched through the host activity. onViewCreated picks that list model
 * from the source page name and reads the starting photo. It then runs initView, which wires the
 * refresh footer, pager and adapter callbacks, and then doBinding, which sets up paging and
 * subscribes to view-model events. The adapter shows the list model's own photo list, so load-more
 * and delete results reach the screen by notifying or editing the adapter. The dialog's own view
 * model (vm()) handles detail, like, report and delete requests and answers through named events.
 */
package com.gallavik.pin.module.user.post;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.dialog.DialogHelper;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.log.AppLogger;
import com.draratro.android.popup.BaseDialog;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.scwang.smart.refresh.horizontal.SmartRefreshHorizontal;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.melbelio.easylib.util.AutoDisposeHelper;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.module.edit.poster.PermissionHelper;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.share.ShareActivity;
import com.gallavik.pin.module.share.ShareHelper;
import com.gallavik.pin.module.share.ShareImageDownloader;
import com.gallavik.pin.module.share.ShareInfo;
import com.gallavik.pin.module.square.PhotoDetailAdapter;
import com.gallavik.pin.module.square.PhotoDetailDialogViewModel;
import com.gallavik.pin.module.square.ReportPhotoEvent;
import com.gallavik.pin.utils.PosterStatManager;
import com.gallavik.pin.widget.gallery.GalleryRecyclerView;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The type parameter makes vm() return a PhotoDetailDialogViewModel, which handles per-photo
 * requests. The photo list itself lives in a separate list model, so two models are in play
 * throughout.
 */
@PageName("photo_detail")
public class UserPhotoDetailDialogFragment extends WeltezoBaseDialogFragment<PhotoDetailDialogViewModel> {
    /**
     * Key for the source page name. Its value selects the list model and decides whether the
     * adapter is marked as the user's own posts.
     */
    public static final String ARG_PAGE_NAME = "arg_page_name";
    private static final String ARG_INDEX = "arg_index";
    /**
     * Threshold used in two places. Scrolling loads more once the last visible position is past 3
     * and within 3 of the loaded count: with 20 loaded, position 17 triggers it (17 >= 20 - 3).
     * After a delete, more is loaded when 3 or fewer photos remain.
     */
    private static final int LAST_COUNT_TO_LOAD_MORE = 3;
    /**
     * Starts as the index argument and is overwritten with the settled page each time scrolling
     * becomes idle.
     */
    private int mCurrentIndex;
    /**
     * Photo at the starting index, sent for a detail request in onPageInit. It stays null when the
     * list was empty on open.
     */
    private UserPhoto mUserPhoto;
    private SmartRefreshHorizontal mSmartRefreshLayout;
    private PhotoDetailAdapter mPhotoDetailAdapter;
    private UserPhotoListViewModel mUserPhotoListViewModel;
    private GalleryRecyclerView mRecyclerView;
    private String mFromPageName;

    /**
     * currentIndex must be a valid position in the chosen list model's current photo list, because
     * onViewCreated reads that position directly without a bounds check.
     */
    public static UserPhotoDetailDialogFragment newInstance(int currentIndex, String fromPageName) {
        final UserPhotoDetailDialogFragment fragment = new UserPhotoDetailDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(ARG_INDEX, currentIndex);
        bundle.putString(ARG_PAGE_NAME, fromPageName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.dialog_photo_detail_content;
    }

    @Override
    public int getTheme() {
        return R.style.PhotoDetailDialogStyle;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the two emotion page names select the poster list model. Any other value, including
        // a missing argument, falls back to the like list model.
        mFromPageName = getArgumentsSafe().getString(ARG_PAGE_NAME);
        if ("personal_emotion".equals(mFromPageName) || "user_emotion".equals(mFromPageName)) {
            mUserPhotoListViewModel = VmProviders.of(getActivity()).get(UserPosterListViewModel.class);
        } else {
            mUserPhotoListViewModel = VmProviders.of(getActivity()).get(UserLikeListViewModel.class);
        }
        mCurrentIndex = getArgumentsSafe().getInt(ARG_INDEX, 0);
        // With an empty list the dialog toasts and dismisses, but the setup calls below still run,
        // and mUserPhoto stays null.
        if (!CollectionUtil.isEmpty(mUserPhotoListViewModel.getPhotoList())) {
            mUserPhoto = mUserPhotoListViewModel.getPhotoList().get(mCurrentIndex);
        } else {
            ToastUtils.showShort("没有数据");
            dismiss();
        }
        initView(view);
        doBinding();
    }

    /**
     * Configures a horizontal refresh layout that only loads more, then the pager and an adapter
     * bound to the list model's photo list.
     */
    private void initView(View contentView) {
        mSmartRefreshLayout = contentView.findViewById(R.id.refreshLayout);
        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        // A finish duration of 0 removes the footer's hold after a load completes.
        mSmartRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()).setDrawableSize(20).setFinishDuration(0));
        // Pull-to-refresh is off, which is why onRefresh below is empty; only the footer's
        // load-more is used.
        mSmartRefreshLayout.setEnableRefresh(false);
        mSmartRefreshLayout.setReboundInterpolator(fraction -> EaseInterpolators.reboundEase.getInterpolation(fraction));
        mSmartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {

            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Any fling or nested scroll is stopped before the next page is requested from the
                // list model.
                mRecyclerView.stopScroll();
                mRecyclerView.stopNestedScroll();
                mUserPhotoListViewModel.loadMore();
            }
        });
        mRecyclerView = contentView.findViewById(R.id.photo_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int count = mUserPhotoListViewModel.getCount();
                // Checked on every scroll-state change, not just on idle. The first condition
                // keeps short lists from loading here: with 4 loaded, the last position is at most
                // 3, so only the footer can load more.
                if (lastVisiblePosition > LAST_COUNT_TO_LOAD_MORE && lastVisiblePosition >= count - LAST_COUNT_TO_LOAD_MORE) {
                    mUserPhotoListViewModel.loadMore();
                }
                // Once scrolling settles, the pager's settled position becomes the current index.
                // A photo missing template or user info gets its details requested lazily; the
                // result arrives as vme_get_photo_detail_success.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = mRecyclerView.getScrolledPosition();
                    mCurrentIndex = position;
                    UserPhoto userPhoto = mUserPhotoListViewModel.getPhotoList().get(position);
                    if (userPhoto.templateInfo == null || userPhoto.userInfo == null) {
                        vm().requestPhotoDetail(userPhoto);
                    }
                }
            }
        });
        // Registered here and removed in onDestroyView; the two calls must stay paired.
        addExposureViewContainer(mRecyclerView);
        // The adapter receives the list model's list, so items the model appends or removes appear
        // once the adapter is notified.
        mPhotoDetailAdapter = new PhotoDetailAdapter(mUserPhotoListViewModel.getPhotoList());
        mPhotoDetailAdapter.setOnBtnClickListener(new PhotoDetailAdapter.OnBtnClickListener() {
            @Override
            public void onAvatarClick(int position) {
                gotoCreatorPage(position);
            }

            @Override
            public void onNameClick(int position) {
                gotoCreatorPage(position);
            }

            @Override
            public void onMoreClick(int position) {
                UserPhoto userPhoto = mUserPhotoListViewModel.getPhotoList().get(position);
                if (userPhoto == null) return;
                showActionOptionDialog(userPhoto);
            }

            @Override
            public void onLikeClick(int position) {
                UserPhoto userPhoto = mUserPhotoListViewModel.getPhotoList().get(position);
                if (userPhoto == null) return;

                //打点-点赞
                StatUtil.event(pageName(), "like_click")
                        .put("photo_id", String.valueOf(userPhoto.photoId))
                        .put("template_id", userPhoto.templateInfo == null ? "" : String.valueOf(userPhoto.templateInfo.templateId))
                        .send();
                // The like runs inside the callback handed to LoginHelper.checkLogin, and the
                // returned value is passed to setDelayAction.
                setDelayAction(LoginHelper.checkLogin(getContext(), success -> applyLikeChange(userPhoto, success)));
            }

            private void applyLikeChange(UserPhoto item, boolean success) {
                changeLikeState(item);
            }

            @Override
            public void onApplyClick(int position) {
                UserPhoto userPhoto = mUserPhotoListViewModel.getPhotoList().get(position);
                if (userPhoto == null || userPhoto.templateInfo == null) return;
                //打点-使用模板
                StatUtil.event(pageName(), "template_use")
                        .put("photo_id", String.valueOf(userPhoto.photoId))
                        .put("template_id", userPhoto.templateInfo == null ? "" : String.valueOf(userPhoto.templateInfo.templateId))
                        .send();
                goToPosterEditPage(userPhoto.templateInfo);
            }

            @Override
            public void onBlankClick(int position) {
                dismiss();
            }

            @Override
            public void onCloseClick(int position) {
                dismiss();
            }

            @Override
            public void onShareClick(int position) {
                downloadImage2Share(position);
            }

            @Override
            public void onDeleteClick(int position) {
                // Takes the item from the adapter. Removal from both adapter and list waits for
                // the vme_delete_success event.
                UserPhoto item = mPhotoDetailAdapter.getItem(position);
                if (item == null) return;
                vm().delete(item);
            }
        });
        // The adapter shows the server total, which can exceed the number of photos loaded so far.
        mPhotoDetailAdapter.setTotalCount(mUserPhotoListViewModel.getTotal());
        // Only the personal_emotion source counts as the user's own posts; user_emotion uses the
        // same list model but is not marked as self.
        mPhotoDetailAdapter.setSelfPost("personal_emotion".equals(mFromPageName));
        mRecyclerView.setAdapter(mPhotoDetailAdapter);
    }

    /**
     * If the share image already exists as a local file, the share screen opens at once. Otherwise
     * a loading dialog shows while the image downloads; its path replaces shareImage before the
     * share screen opens. The subscription is auto-disposed with this fragment, and the loading
     * dialog is closed on error or on completion.
     */
    @SuppressLint("CheckResult")
    private void downloadImage2Share(int position) {
        final ShareInfo shareInfo = createShareInfo(position);
        if (shareInfo == null) {
            ToastUtils.showShort("分享失败");
            return;
        }
        if (FileUtils.isFileExists(shareInfo.shareImage)) {
            ShareActivity.openShareActivity(getContext(), shareInfo);
        } else {
            final AlertDialog dialog = DialogUtils.showLoading(getContext());
            new ShareImageDownloader(shareInfo.shareImage).fetchImagePath()
                    .as(AutoDisposeHelper.autoDispose(this))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String s) throws Exception {
                            AppLogger.info("image " + s);
                            shareInfo.shareImage = s;
                            ShareActivity.openShareActivity(getContext(), shareInfo);

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            AppLogger.error(android.util.Log.getStackTraceString(throwable));
                            DialogUtils.dismissDialog(dialog);
                            ToastUtils.showShort("图片下载失败");
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            AppLogger.info("downloadImage2Share onComplete~~");
                            DialogUtils.dismissDialog(dialog);
                        }
                    });
        }


    }

    /**
     * Any exception while building the share info, such as a position outside the list, is logged
     * and yields null. The caller then toasts and stops.
     */
    private ShareInfo createShareInfo(int position) {
        ShareInfo shareInfo = null;
        try {
            UserPhoto userPhoto = mUserPhotoListViewModel.getPhotoList().get(position);
            shareInfo = ShareHelper.createImageShareInfo(1, userPhoto.photoUrl, 0, null);
        } catch (Exception e) {
            AppLogger.error("------create share info error: " + android.util.Log.getStackTraceString(e));
        }
        return shareInfo;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeExposureViewContainer(mRecyclerView);
    }

    /**
     * Storage permission is requested first. The poster editor opens only if it is granted, with a
     * stat key made by joining this page's name with template_use. A denial shows a toast pointing
     * to settings.
     */
    @SuppressLint({"AutoDispose", "CheckResult"})
    private void goToPosterEditPage(Template templateInfo) {
        PermissionHelper.requestStoragePermission(this)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) throws Exception {
                        if (result) {
                            ActivityNavigator.startPosterEdit(
                                    getActivity(),
                                    templateInfo,
                                    PosterStatManager.joinKey(pageName(), "template_use"),
                                    PosterStatManager.generateStatId(templateInfo)
                            );
                        } else {
                            ToastUtils.showShort("请在设置界面开启相关权限");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    /**
     * Positions are bounds-checked because they can arrive through view-model events as well as
     * the adapter. With 5 photos, position 5 fails the check (5 > 4) and nothing opens.
     */
    private void gotoCreatorPage(int position) {
        if (position < 0 || position > mUserPhotoListViewModel.getPhotoList().size() - 1) {
            return;
        }
        UserPhoto userPhoto = mUserPhotoListViewModel.getPhotoList().get(position);
        // Photos whose user info has not loaded yet cannot open a creator page.
        if (userPhoto == null || userPhoto.userInfo == null) return;
        ActivityNavigator.startUserActivity(getContext(), userPhoto.userInfo);
    }

    /**
     * The menu holds only the report item, so any index other than 0 is ignored. Choosing it opens
     * a reason picker. The picked text is reported, a ReportPhotoEvent with the photo id goes out
     * on the default EventBus for other screens, and the dialog closes.
     */
    private void showActionOptionDialog(UserPhoto userPhoto) {
        if (userPhoto == null) return;
        new MenuDialog(getContext())
                .addItems(MenuDialog.reportItem)
                .setOnItemClickListener((index, text) -> {
                    if (index != 0) {
                        return;
                    }
                    DialogHelper.show(getContext(), new BaseDialog.ItemClickListener() {
                        @Override
                        public void onClickItem(int position, String text) {
                            vm().report(userPhoto, text);
                            EventBus.getDefault().post(new ReportPhotoEvent(userPhoto.photoId));
                            dismiss();
                        }
                    });
                })
                .show();

    }

    /**
     * Toggles the like before the server call. A state of 0 or -1 becomes 1, and any other value
     * becomes -1: a liked photo (1) becomes -1 and is refreshed in the adapter at once. The new
     * state is then sent through vm().like.
     */
    private void changeLikeState(UserPhoto userPhoto) {
        int likeState = userPhoto.isLiked == 0 || userPhoto.isLiked == -1 ? 1 : -1;
        userPhoto.isLiked = likeState;
        mPhotoDetailAdapter.updateItem(userPhoto);
        vm().like(userPhoto, likeState);
    }

    private void doBinding() {
        // Fling speed is 1500 * 6 = 9000. The pager opens directly on mCurrentIndex, jumping
        // without smooth scrolling, so the first page shown is the one that was tapped.
        mRecyclerView.initFlingSpeed(1500 * 6)
                .initPageParams(0, 0)
                .setAnimFactor(0.0f)
                .initPosition(mCurrentIndex)
                .initSmoothScroll(false)
                .setUp();
        // When the list model reports no more data, both manual and automatic load-more are turned
        // off so the footer stops asking.
        mUserPhotoListViewModel.bindVmEventHandler("vme_no_more_data", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                if (mSmartRefreshLayout != null) {
                    mSmartRefreshLayout.setEnableLoadMore(false);
                    mSmartRefreshLayout.setEnableAutoLoadMore(false);
                }
            }
        });
        // The list model has already changed the shared list, so a full notify is enough. An empty
        // page changes nothing and is skipped.
        mUserPhotoListViewModel.bindVmEventHandler("vme_load_more_data", new VmEventHandler<List<UserPhoto>>() {
            @Override
            public void onEvent(List<UserPhoto> data) {
                handleLoadMore(data);
            }

            private void handleLoadMore(List<UserPhoto> data) {
                if (CollectionUtil.isEmpty(data)) {
                    return;
                }
                mPhotoDetailAdapter.notifyDataSetChanged();
            }
        });
        // The list may already be exhausted before the dialog opened. The no-more-data event would
        // then not fire again, so the current state is checked once here.
        if (mUserPhotoListViewModel.getLoadingState() == ListPageViewModel.State.STATE_NO_MORE_DATA) {
            if (mSmartRefreshLayout != null) {
                mSmartRefreshLayout.setEnableLoadMore(false);
                mSmartRefreshLayout.setEnableAutoLoadMore(false);
            }
        }
        vm().bindVmEventHandler("vme_get_photo_detail_success", new VmEventHandler<UserPhoto>() {
            @Override
            public void onEvent(UserPhoto data) {
                handlePhotoDetailSuccess(data);
            }

            private void handlePhotoDetailSuccess(UserPhoto data) {
                // The fetched photo with template and user info replaces its entry in the adapter.
                mPhotoDetailAdapter.updateItem(data);
            }
        });
        // The view-model click events below carry an adapter position and repeat the handling of
        // the adapter callbacks in initView.
        vm().bindVmEventHandler("vme_avatar_click", new VmEventHandler<Integer>() {
            @Override
            public void onEvent(Integer data) {
                handleAvatarClick(data);
            }

            private void handleAvatarClick(Integer data) {
                gotoCreatorPage(data);
            }
        });
        vm().bindVmEventHandler("vme_more_click", new VmEventHandler<Integer>() {
            @Override
            public void onEvent(Integer data) {
                handleMoreClick(data);
            }

            private void handleMoreClick(Integer data) {
                UserPhoto userPhoto = mUserPhotoListViewModel.getPhotoList().get(data);
                if (userPhoto == null) return;
                showActionOptionDialog(userPhoto);
            }
        });
        vm().bindVmEventHandler("vme_like_click", new VmEventHandler<Integer>() {
            @Override
            public void onEvent(Integer data) {
                handleLikeClick(data);
            }

            private void handleLikeClick(Integer data) {
                UserPhoto userPhoto = mUserPhotoListViewModel.getPhotoList().get(data);
                if (userPhoto == null) return;

                //打点-点赞
                StatUtil.event(pageName(), "like_click")
                        .put("photo_id", String.valueOf(userPhoto.photoId))
                        .put("template_id", userPhoto.templateInfo == null ? "" : String.valueOf(userPhoto.templateInfo.templateId))
                        .send();
                // Same login-gated like toggle as the adapter's like callback. The stat event is
                // sent before the login check, so it is recorded even if login is not completed.
                setDelayAction(LoginHelper.checkLogin(getContext(), success -> applyLikeChange(userPhoto, success)));
            }

            private void applyLikeChange(UserPhoto item, boolean success) {
                changeLikeState(item);
            }
        });
        vm().bindVmEventHandler("vme_apply_click", new VmEventHandler<Integer>() {
            @Override
            public void onEvent(Integer data) {
                handleApplyClick(data);
            }

            private void handleApplyClick(Integer data) {
                UserPhoto userPhoto = mUserPhotoListViewModel.getPhotoList().get(data);
                if (userPhoto == null || userPhoto.templateInfo == null) return;
                goToPosterEditPage(userPhoto.templateInfo);
            }
        });
        vm().bindVmEventHandler("vme_blank_click", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                dismiss();
            }
        });
        vm().bindVmEventHandler("vme_delete_success", new VmEventHandler<UserPhoto>() {
            @Override
            public void onEvent(UserPhoto data) {
                handleDeleteSuccess(data);
            }

            // The photo is removed from the adapter and, by id, from the list model. With a total
            // of zero, or nothing left loaded, the dialog closes. Otherwise, if 3 or fewer remain
            // loaded, the next page is requested so paging can continue: deleting down to 3 photos
            // triggers a load.
            private void handleDeleteSuccess(UserPhoto data) {
                if (data == null) {
                    return;
                }
                mPhotoDetailAdapter.deleteItem(data);
                mUserPhotoListViewModel.delete(data.photoId);
                if (mUserPhotoListViewModel.getTotal() == 0) {
                    dismiss();
                } else if (mUserPhotoListViewModel.getCount() == 0) {
                    dismiss();
                } else {
                    if (mUserPhotoListViewModel.getCount() <= LAST_COUNT_TO_LOAD_MORE) {
                        mUserPhotoListViewModel.loadMore();
                    }
                }
            }
        });
        vm().bindVmEventHandler("vme_delete_failure", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                ToastUtils.showShort("删除失败");
            }
        });
    }

    /**
     * Requests details for the starting photo so its user and template info fill in. This uses
     * mUserPhoto, which stays null when the list was empty on open.
     */
    @Override
    protected void onPageInit() {
        super.onPageInit();
        vm().requestPhotoDetail(mUserPhoto);
    }

    /**
     * Recolors the error view's text and icon white and clears its root background, so the
     * dialog's own background shows behind it.
     */
    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
        StateViewFinder.findErrorTextView(errorView).setTextColor(Color.WHITE);
        StateViewFinder.findErrorRootLayout(errorView).setBackground(null);
        StateViewFinder.findErrorImageView(errorView).setColorFilter(Color.WHITE);
    }
}
