/*
 * A full-screen dialog that pages sideways through the photo list held by the host activity's
 * square view model, opening at the index it was given. It owns no list of its own. It reads and
 * extends the shared list, while its own view model fetches missing detail and sends like and
 * report requests. Scrolling near the end asks the shared model for more, and that model's events
 * refresh the adapter or turn off the load-more footer. Clicks reach the same handlers both
 * through adapter callbacks and through view-model events.
 */
package com.gallavik.pin.module.square;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.dialog.DialogHelper;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.log.Logger;
import com.draratro.android.popup.BaseDialog;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.scwang.smart.refresh.horizontal.SmartRefreshHorizontal;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.module.edit.poster.PermissionHelper;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.utils.PosterStatManager;
import com.gallavik.pin.widget.gallery.GalleryRecyclerView;

import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@PageName("photo_detail")
public class PhotoDetailDialogFragment extends WeltezoBaseDialogFragment<PhotoDetailDialogViewModel> {

    /**
     * Bundle key for the page name passed to newInstance; it is public, so other classes can use
     * the same key.
     */
    public static final String ARG_PAGE_NAME = "arg_page_name";
    private static final String ARG_INDEX = "arg_index";

    /**
     * Distance from the end of the list at which paging starts. With 20 items, a last visible
     * position of 17 or more triggers loadMore.
     */
    private static final int LAST_COUNT_TO_LOAD_MORE = 3;

    /**
     * Taken from the host activity in onViewCreated; the list, count, paging state and load-more
     * events used here all come from it.
     */
    private TuDingSquareViewModel mTuDingSquareViewModel;
    private PhotoDetailAdapter mPhotoDetailAdapter;
    private GalleryRecyclerView mRecyclerView;
    private SmartRefreshHorizontal mSmartRefreshLayout;

    /**
     * Page shown now: read from arguments (default 0) and replaced by the gallery's snapped
     * position each time scrolling goes idle.
     */
    private int mCurrentIndex;
    /**
     * Photo at the opening index, whose detail onPageInit requests; it stays null when the shared
     * list was empty.
     */
    private UserPhoto mUserPhoto;

    public PhotoDetailDialogFragment() {
    }

    public static PhotoDetailDialogFragment newInstance(int index, String pageName) {
        PhotoDetailDialogFragment fragment = new PhotoDetailDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putString(ARG_PAGE_NAME, pageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTuDingSquareViewModel = VmProviders.of(getActivity()).get(TuDingSquareViewModel.class);
        // Must be set before doBinding, since initPosition there opens the gallery at this index.
        mCurrentIndex = getArgumentsSafe().getInt(ARG_INDEX, 0);

        if (!CollectionUtil.isEmpty((Collection) mTuDingSquareViewModel.getSquareList())) {
            mUserPhoto = mTuDingSquareViewModel.getSquareList().get(mCurrentIndex);
        } else {
            ToastUtils.showShort("没有数据");
            dismiss();
        }
        // initView must run first: it creates mRecyclerView and the adapter that doBinding
        // configures and that the event handlers update.
        initView(view);
        doBinding();

    }

    private void initView(View view) {
        mSmartRefreshLayout = view.findViewById(R.id.refreshLayout);
        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        ClassicsFooter footer = new ClassicsFooter(getContext());
        footer.setDrawableSize(20);
        // A zero finish duration hides the footer straight away once a load ends.
        footer.setFinishDuration(0);
        mSmartRefreshLayout.setRefreshFooter(footer);
        // Only load-more is used; pull-to-refresh is off, which is why onRefresh below does
        // nothing.
        mSmartRefreshLayout.setEnableRefresh(false);
        mSmartRefreshLayout.setReboundInterpolator((v) -> EaseInterpolators.sInterpolator.getInterpolation(v));
        mSmartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Halts any fling and nested scroll so the gallery rests on a page before more
                // items are requested.
                mRecyclerView.stopScroll();
                mRecyclerView.stopNestedScroll();
                mTuDingSquareViewModel.loadMore();
            }
        });

        mRecyclerView = view.findViewById(R.id.photo_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                int count = mTuDingSquareViewModel.getCount();

                //当前屏幕即将显示最后一条，开始加载数据
                if (lastItemPosition > LAST_COUNT_TO_LOAD_MORE && (lastItemPosition >= count - LAST_COUNT_TO_LOAD_MORE)) {
                    mTuDingSquareViewModel.loadMore();
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // getScrolledPosition gives the page the gallery settled on, which the detail
                    // check below then uses.
                    mCurrentIndex = mRecyclerView.getScrolledPosition();
                    // 详情不完整时重新请求
                    try {
                        UserPhoto photo = mTuDingSquareViewModel.getSquareList().get(mCurrentIndex);
                        // A photo lacking template or user info counts as incomplete. The fetched
                        // result comes back through vme_get_photo_detail_success and replaces the
                        // adapter item.
                        if (photo.templateInfo == null || photo.userInfo == null) {
                            vm().requestPhotoDetail(photo);
                        }
                    } catch (Throwable e) {
                        // 静默忽略异常
                    }
                }
            }
        });

        // Registers the list for exposure tracking; onDestroyView removes the same container.
        addExposureViewContainer(mRecyclerView);

        // Positions handed back by the click callbacks are looked up in the shared view model's
        // list, the same one given to the adapter.
        mPhotoDetailAdapter = new PhotoDetailAdapter(mTuDingSquareViewModel.getSquareList());
        mPhotoDetailAdapter.setOnBtnClickListener(new PhotoDetailAdapter.OnBtnClickListener() {
            @Override
            public void onAvatarClick(int index) {
                gotoCreatorPage(index);
            }

            @Override
            public void onNameClick(int index) {
                gotoCreatorPage(index);
            }

            @Override
            public void onMoreClick(int index) {
                UserPhoto photo = mTuDingSquareViewModel.getSquareList().get(index);
                if (photo == null) return;
                showActionOptionDialog(photo);
            }

            @Override
            public void onLikeClick(int index) {
                UserPhoto photo = mTuDingSquareViewModel.getSquareList().get(index);
                if (photo == null) return;
                // Logs the like tap before the login check; the template id is sent as an empty
                // string when the photo has no template.
                StatUtil.event(pageName(), "like_click")
                        .put("photo_id", String.valueOf(photo.photoId))
                        .put("template_id", photo.templateInfo == null ? "" : String.valueOf(photo.templateInfo.templateId))
                        .commit();
                // The toggle runs through LoginHelper.runAfterLogin and the result goes to
                // setDelayAction. likeAfterLogin ignores isOk and always calls changeLikeState.
                setDelayAction(LoginHelper.runAfterLogin(getContext(), (isOk) -> likeAfterLogin(photo, isOk)));
            }

            private void likeAfterLogin(UserPhoto photo, boolean isOk) {
                changeLikeState(photo);
            }

            @Override
            public void onApplyClick(int index) {
                UserPhoto photo = mTuDingSquareViewModel.getSquareList().get(index);
                // Applying needs a template, so photos without one are ignored before any stat is
                // logged.
                if (photo == null || photo.templateInfo == null) return;
                StatUtil.event(pageName(), "template_use")
                        .put("photo_id", String.valueOf(photo.photoId))
                        .put("template_id", photo.templateInfo == null ? "" : String.valueOf(photo.templateInfo.templateId))
                        .commit();

                goToPosterEditPage(photo.templateInfo);
            }

            @Override
            public void onBlankClick(int position) {
                dismiss();
            }

            @Override
            public void onDeleteClick(int index) {
            }

            @Override
            public void onShareClick(int index) {

            }

            @Override
            public void onCloseClick(int index) {
            }
        });
        mRecyclerView.setAdapter(mPhotoDetailAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeExposureViewContainer(mRecyclerView);
    }

    /**
     * The editor opens only when the storage permission result is true; a false result shows a
     * toast, and an error from the request is only logged.
     */
    @SuppressLint({"AutoDispose", "CheckResult"})
    private void goToPosterEditPage(Template templateInfo) {
        PermissionHelper.requestStoragePermission(this)
                .subscribe(hasPermission -> {
                    if (hasPermission) {
                        // The stat key joins the page name with "template_use", and a stat id is
                        // generated from the template itself.
                        ActivityNavigator.startPosterEdit(getActivity(), templateInfo, PosterStatManager.joinKey(pageName(), "template_use"), PosterStatManager.generateStatId(templateInfo));
                    } else {
                        ToastUtils.showShort("请在设置界面开启相关权限");
                    }
                }, e -> {
                    Logger.d(Log.getStackTraceString(e));
                });

    }

    private void gotoCreatorPage(int index) {
        // Rejects indexes outside 0..size-1. With 5 items, index 5 returns here, and with an empty
        // list every index does.
        if (index < 0 || index > mTuDingSquareViewModel.getSquareList().size() - 1) return;
        UserPhoto photo = mTuDingSquareViewModel.getSquareList().get(index);
        if (photo == null || photo.userInfo == null) return;
        ActivityNavigator.startUserActivity(getContext(), photo.userInfo);
    }

    private void showActionOptionDialog(UserPhoto photo) {
        if (photo == null) return;

        // The only item added is the report entry, so position 0 is report. Picking a reason sends
        // the report through the view model, posts a ReportPhotoEvent with the photo id on the
        // default EventBus, and closes the dialog.
        new MenuDialog(getContext())
                .addItems(MenuDialog.reportItem)
                .setOnItemClickListener((position, itemName) -> {
                    if (position == 0) {
                        DialogHelper.show(getContext(), new BaseDialog.ItemClickListener() {
                            @Override
                            public void onClickItem(int index, String reasonItem) {
                                vm().report(photo, reasonItem);
                                EventBus.getDefault().post(new ReportPhotoEvent(photo.photoId));
                                dismiss();
                            }
                        });
                    }
                }).show();
    }

    /**
     * Toggle rule: an isLiked of 0 or -1 becomes 1, and any other value (for example 1) becomes
     * -1.
     */
    private void changeLikeState(UserPhoto photo) {
        int state = -1;
        // 切换点赞状态
        if (photo.isLiked == 0 || photo.isLiked == -1) {
            state = 1;
        }
        photo.isLiked = state;
        // The item is updated locally before vm().like is called, so the page shows the new state
        // without waiting for the request.
        mPhotoDetailAdapter.updateItem(photo);

        vm().like(photo, state);
    }


    private void doBinding() {

        // The gallery is set up with a fling speed of 9000, no page padding, no animation factor
        // and no smooth scroll, starting at mCurrentIndex.
        mRecyclerView.initFlingSpeed(9000)
                .initPageParams(0, 0)
                .setAnimFactor(0f).initPosition(mCurrentIndex)
                .initSmoothScroll(false)
                .setUp();

        // Fired by the shared view model when paging is exhausted; it turns off both manual and
        // automatic load-more.
        mTuDingSquareViewModel.bindVmEventHandler("vme_no_more_data", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                if (mSmartRefreshLayout != null) {
                    mSmartRefreshLayout.setEnableLoadMore(false);
                    mSmartRefreshLayout.setEnableAutoLoadMore(false);
                }
            }
        });


        // The payload is the newly loaded page. An empty page changes nothing; otherwise the whole
        // adapter is refreshed.
        mTuDingSquareViewModel.bindVmEventHandler("vme_load_more_data", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                List<UserPhoto> list = (List<UserPhoto>) data;
                if (CollectionUtil.isEmpty((Collection) list)) {
                    return;
                }
                mPhotoDetailAdapter.notifyDataSetChanged();
            }
        });

        // Checks the shared model's current state directly, so the footer is also off when the
        // list was already exhausted as the dialog opened.
        if (mTuDingSquareViewModel.getLoadingState() == ListPageViewModel.State.STATE_NO_MORE_DATA) {
            if (mSmartRefreshLayout != null) {
                mSmartRefreshLayout.setEnableLoadMore(false);
                mSmartRefreshLayout.setEnableAutoLoadMore(false);
            }
        }

        // The dialog's own view model reports fetched detail; the returned photo replaces its item
        // in the adapter.
        vm().bindVmEventHandler("vme_get_photo_detail_success", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                UserPhoto photo = (UserPhoto) data;
                mPhotoDetailAdapter.updateItem(photo);
            }
        });
        // These view-model events mirror the adapter callbacks above, each carrying the item
        // position as an Integer in data.
        vm().bindVmEventHandler("vme_avatar_click", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                Integer position = (Integer) data;
                gotoCreatorPage(position);
            }
        });
        vm().bindVmEventHandler("vme_more_click", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                Integer position = (Integer) data;
                UserPhoto photo = mTuDingSquareViewModel.getSquareList().get(position);
                if (photo == null) return;
                showActionOptionDialog(photo);
            }
        });
        // Same flow as the adapter's like callback: log the stat, then toggle after the login
        // check.
        vm().bindVmEventHandler("vme_like_click", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                Integer position = (Integer) data;
                UserPhoto photo = mTuDingSquareViewModel.getSquareList().get(position);
                if (photo == null) return;
                StatUtil.event(pageName(), "like_click")
                        .put("photo_id", String.valueOf(photo.photoId))
                        .put("template_id", photo.templateInfo == null ? "" : String.valueOf(photo.templateInfo.templateId))
                        .commit();
                setDelayAction(LoginHelper.runAfterLogin(getContext(), (isOk) -> likeAfterLogin(photo, isOk)));
            }

            private void likeAfterLogin(UserPhoto photo, boolean isOk) {
                changeLikeState(photo);
            }
        });
        vm().bindVmEventHandler("vme_apply_click", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                Integer position = (Integer) data;
                UserPhoto photo = mTuDingSquareViewModel.getSquareList().get(position);
                if (photo == null || photo.templateInfo == null) return;
                goToPosterEditPage(photo.templateInfo);
            }
        });

        vm().bindVmEventHandler("vme_blank_click", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                dismiss();
            }
        });


    }

    /**
     * Requests detail for the opening photo, which is null if the shared list was empty when the
     * dialog opened.
     */
    @Override
    protected void onPageInit() {
        super.onPageInit();
        vm().requestPhotoDetail(mUserPhoto);
    }

    /**
     * Restyles the base error view: white text and icon tint, and the root background removed so
     * the dialog's own background shows through.
     */
    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);

        StateViewFinder.findErrorTextView(errorView).setTextColor(Color.WHITE);
        StateViewFinder.findErrorRootLayout(errorView).setBackground(null);
        StateViewFinder.findErrorImageView(errorView).setColorFilter(Color.WHITE);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.dialog_photo_detail_content;
    }

    @Override
    public int getTheme() {
        return R.style.PhotoDetailDialogStyle;
    }
}
