/*
 * Shows the user's posters in a dialog that pages horizontally, starting at the index passed to
 * newInstance. The data comes from an activity-scoped UserPosterListViewModel. onViewCreated reads
 * the start index, then initView wires the load-more footer, the close and share buttons, and a
 * scroll listener that fetches the next page near the end and updates the "n/total" counter. After
 * that, doBinding binds the photo list and sets up the gallery at the start index. Sharing uses
 * the photo at the gallery's current position: it opens the share screen directly when the image
 * is already a local file, and downloads it first otherwise.
 */
package com.gallavik.pin.module.user.post;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.DialogUtils;
import com.scwang.smart.refresh.horizontal.SmartRefreshHorizontal;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseDialogFragment;
import com.gallavik.pin.module.share.ShareActivity;
import com.gallavik.pin.module.share.ShareHelper;
import com.gallavik.pin.module.share.ShareImageDownloader;
import com.gallavik.pin.module.share.ShareInfo;
import com.gallavik.pin.widget.gallery.GalleryRecyclerView;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class SelfPhotoDetailDialogFragment extends WeltezoBaseDialogFragment {

    private static final String ARG_CURRENT_INDEX = "arg_current_index";

    /**
     * The scroll check loads more only when lastPos > 3 and lastPos >= count - 3. With 20 items,
     * position 17 triggers a load and position 16 does not. With 4 or fewer items the last
     * position is at most 3, so this listener never loads more.
     */
    private static final int LAST_COUNT_TO_LOAD_MORE = 3;

    private SmartRefreshHorizontal mSmartRefreshLayout;

    private GalleryRecyclerView mRecyclerView;
    private TextView mTvCount;
    /**
     * Zero-based position, refreshed only when scrolling stops; the counter shows it plus one.
     */
    private int mCurrentIndex;

    private UserPosterListViewModel mViewModel;

    public SelfPhotoDetailDialogFragment() {
    }

    /**
     * The index travels in the arguments Bundle, which Android restores with the fragment, rather
     * than in a field.
     */
    public static SelfPhotoDetailDialogFragment newInstance(int currentIndex) {
        SelfPhotoDetailDialogFragment posterDetailDialogFragment = new SelfPhotoDetailDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_CURRENT_INDEX, currentIndex);
        posterDetailDialogFragment.setArguments(bundle);
        return posterDetailDialogFragment;
    }

    @Override
    protected UserPosterListViewModel createViewModel() {
        // Kept in a field as well as returned, because the listeners and helpers call mViewModel
        // directly.
        mViewModel = VmProviders.of(getActivity()).get(UserPosterListViewModel.class);
        return mViewModel;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_self_photo_detail;
    }

    @Override
    public int getTheme() {
        return R.style.PhotoDetailDialogStyle;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Defaults to 0 when absent. It must be read before initView, whose updateCountText shows
        // it, and before doBinding, which opens the gallery at it.
        mCurrentIndex = getArgumentsSafe().getInt(ARG_CURRENT_INDEX, 0);
        initView(view);
        doBinding();
    }

    private void initView(View rootView) {
        mSmartRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        mSmartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        mSmartRefreshLayout.setRefreshFooter(new ClassicsFooter(getContext()).setDrawableSize(20).setFinishDuration(0));
        // Pull-to-refresh is turned off, so only the load-more footer at the end of the pager is
        // used.
        mSmartRefreshLayout.setEnableRefresh(false);
        mSmartRefreshLayout.setReboundInterpolator(fraction -> com.weltezo.android.widget.ease.EaseInterpolators.REBOUND.getInterpolation(fraction));
        mSmartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // 停止滑动
                mRecyclerView.stopScroll();
                mRecyclerView.stopNestedScroll();
                // Scrolling and nested scrolling are halted before the next page is requested.
                mViewModel.loadMore();
            }
        });
        ViewUtils.setThrottledClickListener((ImageView) rootView.findViewById(R.id.close), v -> dismiss());
        mRecyclerView = rootView.findViewById(R.id.photo_list);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastPos = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = mViewModel.getCount();
                if (lastPos > LAST_COUNT_TO_LOAD_MORE && lastPos >= totalItemCount - LAST_COUNT_TO_LOAD_MORE) {
                    mViewModel.loadMore();
                }
                // Runs only once scrolling has settled, so the counter does not flicker through
                // intermediate pages during a fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mCurrentIndex = mRecyclerView.getScrolledPosition();
                    updateCountText();
                }
            }
        });

        mTvCount = rootView.findViewById(R.id.count);
        updateCountText();
        ViewUtils.setThrottledClickListener((ImageView) rootView.findViewById(R.id.share), v -> downloadImage2Share());

        mSmartRefreshLayout.setOnLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                mViewModel.loadMore();
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
            }
        });
    }

    private void updateCountText() {
        // Index 0 with a total of 12 displays "1/12".
        mTvCount.setText((mCurrentIndex + 1) + "/" + mViewModel.getTotal());
    }

    @SuppressLint("CheckResult")
    private void downloadImage2Share() {
        ShareInfo shareInfo = createShareInfo();
        // A null value means createShareInfo caught an exception, so a failure toast is shown and
        // nothing is opened.
        if (shareInfo == null) {
            ToastUtils.showShort("分享失败");
            return;
        }
        // 如果图片已下载
        if (FileUtils.isFileExists(shareInfo.shareImage)) {
            ShareActivity.openShareActivity(getContext(), shareInfo);
        } else {
            AlertDialog dialog = DialogUtils.showLoading(getContext());
            new ShareImageDownloader(shareInfo.shareImage).fetchImagePath().as(com.melbelio.easylib.util.AutoDisposeHelper.autoDispose(this)).subscribe(new Consumer() {
                @Override
                public void accept(Object path) throws Exception {
                    onImageDownloaded((String) path);
                }

                public void onImageDownloaded(String path) throws Exception {
                    com.draratro.android.log.AppLogger.info("image " + path);
                    // The downloaded local path replaces the original value so the share screen
                    // gets a file.
                    shareInfo.shareImage = path;
                    ShareActivity.openShareActivity(getContext(), shareInfo);
                }
            }, new Consumer() {
                @Override
                public void accept(Object t) throws Exception {
                    onDownloadError((Throwable) t);
                }

                public void onDownloadError(Throwable t) throws Exception {
                    com.draratro.android.log.AppLogger.error(Log.getStackTraceString(t));
                    ToastUtils.showShort("图片下载失败");
                    // The loading dialog is dismissed on error as well as on completion, so it
                    // never stays open after the download ends.
                    DialogUtils.dismissDialog(dialog);
                }
            }, new Action() {
                @Override
                public void run() throws Exception {
                    com.draratro.android.log.AppLogger.info("downloadImage2Share onComplete~~");
                    DialogUtils.dismissDialog(dialog);
                }
            });
        }
    }

    private ShareInfo createShareInfo() {
        try {
            // Reads the gallery's current scrolled position rather than mCurrentIndex, which only
            // changes when scrolling goes idle. An empty list or an out-of-range position throws
            // here and is caught below.
            return ShareHelper.createImageShareInfo(1, mViewModel.getPhotoList().get(mRecyclerView.getScrolledPosition()).photoUrl, 0L, null);
        } catch (Exception e) {
            com.draratro.android.log.AppLogger.error("------create share info error: " + Log.getStackTraceString(e));
            return null;
        }
    }

    private boolean isRefreshing() {
        return mSmartRefreshLayout.getState() == RefreshState.Refreshing;
    }

    private boolean isLoading() {
        return mSmartRefreshLayout.getState() == RefreshState.Loading;
    }

    private void doBinding() {
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
            .setRecyclerView(mRecyclerView)
            .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false))
            .addItemBinder(new UserPosterItemBinder())
            .build();
        // The view model's current photo list is supplied as the initial value for the "dataList"
        // key.
        vm().bind("dataList", mViewModel.getPhotoList(), binding);
        vm().bindVmEventHandler("vme_has_no_more_data", new VmEventHandler() {
            @Override
            public void onEvent(Object eventData) {
                // Guards the case where the event arrives while the layout field is unset.
                if (mSmartRefreshLayout != null) {
                    mSmartRefreshLayout.setEnableLoadMore(false);
                }
            }
        });
        // 没有更多数据时，禁用加载更多
        if (!mViewModel.hasMore()) {
            mSmartRefreshLayout.setEnableLoadMore(false);
        }

        // Starts the gallery at mCurrentIndex; setUp is called after all the init settings.
        mRecyclerView.initFlingSpeed(9000)
            .initPageParams(0, 0)
            .setAnimFactor(0.1f)
            .initPosition(mCurrentIndex)
            .initSmoothScroll(false)
            .setUp();
        mRecyclerView.setOnItemClickListener(new GalleryRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping any photo closes the dialog.
                dismiss();
            }
        });
    }
}
