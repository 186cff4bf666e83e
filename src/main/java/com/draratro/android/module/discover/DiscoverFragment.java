/*
 * Builds the discover tab: a search entry, an ad banner, a horizontal program strip, a horizontal
 * scene strip with a sliding indicator, and a two-column list of scene-grouped posts under a
 * collapsible app bar. onViewCreated first finds and sets up the views, then binds them to
 * DiscoverViewModel keys, so each later value the ViewModel sets repaints the matching view;
 * onActivityCreated starts the first refresh. The post list and the scene strip share state
 * through mCurrentFloatSceneId and mIndicator: scrolling the posts swaps the pinned head row and
 * moves the indicator to the matching scene, while clicking a scene scrolls the posts to that
 * scene's head row.
 */
package com.draratro.android.module.discover;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.google.android.material.appbar.AppBarLayout;
import com.weltezo.android.polo.AD;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.discover.itembinder.PgcHeadItemBinder;
import com.draratro.android.module.discover.itembinder.PgcItemBinder;
import com.draratro.android.module.discover.itembinder.PgcProgramItemBinder;
import com.draratro.android.module.discover.itembinder.PgcSceneItemBinder;
import com.draratro.android.module.discover.pojo.PGCData;
import com.draratro.android.module.discover.pojo.PGCProgram;
import com.draratro.android.module.discover.pojo.PGCScene;
import com.draratro.android.module.discover.widget.PGCSceneIndicator;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.pojo.AdContentItem;
import com.draratro.android.stat.AdStatReporter;
import com.draratro.android.stat.IStatContent;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.ImageLoaders;
import com.draratro.android.widget.banner.BannerBaseAdapter;
import com.draratro.android.widget.banner.BannerView;
import com.draratro.android.widget.banner.BannerViewIndicator;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.Collections;
import java.util.List;

/**
 * Implements MainTabClickListener so a tap on its tab re-expands the app bar; vm() returns the
 * DiscoverViewModel given as the type parameter.
 */
@PageName("discover_list")
/**
 * 发现页面
 */
public class DiscoverFragment extends WeltezoBaseFragment<DiscoverViewModel> implements MainTabClickListener {

    /**
     * Collapsed when a scene is clicked and expanded again by onTabClick.
     */
    private AppBarLayout mAppBarLayout;

    private BannerView mBannerView;
    private ViewPager mViewPager;
    /**
     * Its dot count is reset from the size of each new ad list.
     */
    private BannerViewIndicator mBannerViewIndicator;
    /**
     * Gets its pages from the AD_GROUP binding; page clicks go to ad stats and then to the ad's
     * jump URL.
     */
    private BannerAdapter mBannerAdapter;

    /**
     * 节目列表
     */
    private RecyclerView mAdRecyclerView;

    /**
     * 场景列表
     */
    private RecyclerView mScenesRecyclerView;
    /**
     * 场景指示
     */
    private PGCSceneIndicator mIndicator;

    /**
     * 数据列表
     */
    private RecyclerView mDataRecyclerView;
    /**
     * 悬浮 item 及其对应场景 id
     */
    private View mItemFloatHead;
    /**
     * Scene id whose head is shown in mItemFloatHead; it starts at 0, which can also be a real
     * scene id, so updatePGCHeadFloatItem checks visibility too before treating a scene as already
     * shown.
     */
    private int mCurrentFloatSceneId;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be found before doBinding, because the bindings hold references to them.
        initView(view);
        doBinding();
    }

    private void initView(View view) {
        mAppBarLayout = view.findViewById(R.id.app_bar);
        View llSearch = view.findViewById(R.id.ll_search_entry);
        // Throttled so rapid repeated taps do not each open the search screen.
        ViewUtils.setThrottledClickListener(llSearch, v -> ActivityNavigator.startSearchActivity(getContext()));

        initBannerView(view);

        // 18dp before the first and after the last item of each horizontal strip, 8dp between
        // items.
        int sideSpace = DensityUtil.dpToPx(18);
        int allSpace = DensityUtil.dpToPx(8);

        mScenesRecyclerView = view.findViewById(R.id.rv_pgc_scenes);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mScenesRecyclerView.setLayoutManager(layoutManager);
        // The callback reads getSceneCount at layout time, so it follows the current SCENES value;
        // with 3 scenes, item 0 gets 18dp left and 8dp right, item 1 gets 8dp right, and item 2
        // gets 18dp right.
        mScenesRecyclerView.addItemDecoration(new SpaceItemDecoration(-1, 6,
                (side, position, index) -> {
                    // The first item's left space and the last scene's right space are the wider
                    // side space; the other right spaces are the shared gap.
                    if (position == 0 && SpaceItemDecoration.SIDE_LEFT == side) {
                        return sideSpace;
                    }
                    if (vm().getSceneCount() - 1 == position && SpaceItemDecoration.SIDE_RIGHT == side) {
                        return sideSpace;
                    }
                    if (SpaceItemDecoration.SIDE_RIGHT == side) {
                        return allSpace;
                    }
                    return 0;
                }));
        // No item animator, so rebinding the strip does not animate its rows.
        mScenesRecyclerView.setItemAnimator(null);
        mIndicator = view.findViewById(R.id.sc_indicator);
        mScenesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Moves the indicator by the same horizontal delta as the strip so it stays under
                // its anchor scene view.
                mIndicator.scrollBy(dx, 0);
            }
        });

        mAdRecyclerView = view.findViewById(R.id.rv_ad);
        LinearLayoutManager adLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mAdRecyclerView.setLayoutManager(adLayoutManager);
        // Same spacing rule as the scene strip, but keyed to the program count.
        mAdRecyclerView.addItemDecoration(horizontalSpaceDecoration(allSpace, sideSpace));
        mAdRecyclerView.setItemAnimator(null);

        mDataRecyclerView = view.findViewById(R.id.recycler_view);
        addExposureViewContainer(mDataRecyclerView);
        GridLayoutManager dataLayoutManager = new GridLayoutManager(getContext(), 2);
        dataLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Posts (viewType 0) take one of the two spans, so two sit side by side; head rows
                // and positions with no row (-1) take the full width. Example: rows [head, a, b,
                // c] lay out as the head alone, then a and b, then c.
                return DiscoverFragment.this.vm().viewTypeAtPosition(position) == 0 ?
                        1 : 2;
            }
        });
        mDataRecyclerView.setLayoutManager(dataLayoutManager);
        // side is tested as a bit flag; only the bottom edge depends on the row type.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(0, 14,
                (side, position, index) -> {
                    // Bottom spaces are 16dp under viewType 0 rows and 0 under every other row;
                    // left and right spaces are 4dp.
                    if ((side & SpaceItemDecoration.SIDE_BOTTOM) != 0) {
                        return DiscoverFragment.this.vm().viewTypeAtPosition(position) == 0 ?
                                DensityUtil.dpToPx(16) : 0;
                    } else {
                        return DensityUtil.dpToPx(4);
                    }
                });
        mDataRecyclerView.setPadding(mDataRecyclerView.getPaddingStart(),
                DensityUtil.dpToPx(6),
                mDataRecyclerView.getPaddingEnd(),
                DensityUtil.dpToPx(12));
        mDataRecyclerView.setItemAnimator(null);
        mDataRecyclerView.addItemDecoration(spaceItemDecoration);
        // Keeps the pinned head row in mItemFloatHead in step with the scene of the first visible
        // row.
        mDataRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean mFirstCallback = true;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // RecyclerView also calls onScrolled after a layout pass, so skipping the first
                // call keeps the pinned head from being set by the initial layout.
                if (mFirstCallback) { // 忽略首次回调
                    mFirstCallback = false;
                    return;
                }

                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // When there is no row at this position, pgcDataAtPosition gives null and the
                // callback ends.
                int position = layoutManager.findFirstVisibleItemPosition();
                PGCData pgcData = vm().pgcDataAtPosition(position);
                if (pgcData == null) {
                    return;
                }

                boolean onHeaderItemScroll = false;
                // A post row of the scene that is already pinned needs nothing; a head row at the
                // top always goes on to updatePGCHeadFloatItem, which skips an unchanged scene
                // itself.
                if (pgcData.viewType != 1 && pgcData.sceneId == mCurrentFloatSceneId) {
                    return;
                } else {
                    onHeaderItemScroll = pgcData.viewType == 1;
                }
                boolean updated = false;
                if (onHeaderItemScroll) {
                    // A head row at the top pins its own title and cover.
                    updated = updatePGCHeadFloatItem(pgcData.sceneId, pgcData.title, pgcData.coverUrl);
                } else {
                    // For a post row the scene comes from the row above it, and the pinned head is
                    // built from that scene's description and icon. Example: with rows [head 2, a,
                    // b] and b at the top, a gives scene 2.
                    PGCData listTopData = vm().pgcDataAtPosition(position - 1);
                    PGCScene pgcScene = vm().getPgcSceneOf(listTopData.sceneId);
                    if (pgcScene != null) {
                        updated = updatePGCHeadFloatItem(pgcScene.sceneId, pgcScene.sceneDesc, pgcScene.icon);
                    }
                }

                if (updated) {
                    // The indicator moves only when the pinned scene changed, and only if that
                    // scene's view is laid out in the strip; findViewByPosition returns null for
                    // positions that are not laid out.
                    View view = ((LinearLayoutManager) mScenesRecyclerView.getLayoutManager()).findViewByPosition(vm().scenePositionOf(pgcData.sceneId));
                    if (view != null) {
                        mIndicator.setAnchorView(view);
                    }
                }
            }
        });

        // setup head float item
        mItemFloatHead = view.findViewById(R.id.pgc_item_head);
        // The head view keeps the visibility the layout gives it until updatePGCHeadFloatItem
        // first makes it visible.
        mItemFloatHead.setBackgroundColor(Color.WHITE);

        // Exposure tracking for the banner pager and the post list is registered here and removed
        // in onDestroyView.
        addExposureViewContainer(mViewPager);
        addExposureViewContainer(mDataRecyclerView);
    }

    /**
     * Returns true only when the head view was hidden or showed another scene, after filling in
     * title and icon and recording sceneId; the scroll listener moves the scene indicator only on
     * true.
     */
    private boolean updatePGCHeadFloatItem(int sceneId, String title, String iconUrl) {
        if (mItemFloatHead.getVisibility() == View.VISIBLE && sceneId == mCurrentFloatSceneId) { // no need to update
            return false;
        }
        mItemFloatHead.setVisibility(View.VISIBLE);
        PgcHeadItemBinder.setTitle(mItemFloatHead, title);
        PgcHeadItemBinder.setHeadIcon(mItemFloatHead, iconUrl);
        mCurrentFloatSceneId = sceneId;
        return true;
    }

    private void initBannerView(View rootView) {
        mBannerView = rootView.findViewById(R.id.view_banner);
        mViewPager = rootView.findViewById(R.id.view_pager);
        mBannerViewIndicator = rootView.findViewById(R.id.indicator);
        mBannerAdapter = new BannerAdapter(getContext());
        // The banner starts GONE and is shown only when AD_VISIBLE reports true.
        mBannerView.setAdapter(mBannerAdapter);
        mBannerAdapter.setOnPageClickListener((position, data) -> {
            // The click is reported to ad stats before the jump URL is opened.
            AdStatReporter.report(AdContentItem.createAdContentItem(data), pageName());
            UriRouter.openUri(getContext(), data.getJumpUrl(), false);
        });
        mBannerView.setVisibility(View.GONE);
    }

    /**
     * Spacing for the program strip: 18dp before the first item and after the last, 8dp between;
     * with a program count of 1, item 0 gets 18dp on both sides.
     */
    private SpaceItemDecoration horizontalSpaceDecoration(int allSpace, int sideSpace) {
        return new SpaceItemDecoration(-1, 6,
                (side, position, index) -> {
                    if (position == 0 && SpaceItemDecoration.SIDE_LEFT == side) {
                        return sideSpace;
                    }
                    if (vm().getProgramCount() - 1 == position && SpaceItemDecoration.SIDE_RIGHT == side) {
                        return sideSpace;
                    }
                    if (SpaceItemDecoration.SIDE_RIGHT == side) {
                        return allSpace;
                    }
                    return 0;
                });
    }

    /**
     * Each list starts from an empty list and refills whenever the ViewModel sets SCENES, PROGRAMS
     * or "dataList"; the same "dataList" key is read back by getHeadPositionOfScene.
     */
    private void doBinding() {
        // Each new ad list replaces the adapter data, resizes the indicator, resets the banner
        // position for the new count and restarts auto-scroll.
        vm().bind(DiscoverViewModel.AD_GROUP, new ValueBinding<ViewPager, List<AD>>(mViewPager, (vp, data) -> {
            mBannerAdapter.setData(data);
            int count = data.size();
            mBannerViewIndicator.setCount(count);
            mBannerView.resetCurrentPosition(count);
            mBannerView.startAutoScroll();
        }));
        vm().bind(DiscoverViewModel.AD_VISIBLE, new ValueBinding<BannerView, Boolean>(mBannerView, (view, visible) -> {
            if (visible) {
                mBannerView.setVisibility(View.VISIBLE);
            } else {
                mBannerView.setVisibility(View.GONE);
            }
        }));

        // Scene clicks collapse the app bar, move the indicator under the clicked view and jump
        // the post list to that scene's head row.
        RecyclerViewBinding sceneBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mScenesRecyclerView)
                .setClickHandler("", (ListItemViewEventHandler<PGCScene>) (clickType, position, model, args, anchor) -> {
                    statClick("scene_click", model);
                    // Collapses with animation so the post list gets more room before the jump.
                    mAppBarLayout.setExpanded(false, true);
                    mIndicator.setAnchorView((View) anchor);
                    // Puts the head row at the top edge (offset 0); GridLayoutManager is a
                    // LinearLayoutManager, so the type check passes for this list, and -1 for a
                    // scene with no head row skips the scroll.
                    int posOfSceneFoot = vm().getHeadPositionOfScene(model.sceneId);
                    if (posOfSceneFoot >= 0 && mDataRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) mDataRecyclerView.getLayoutManager()).scrollToPositionWithOffset(posOfSceneFoot, 0);
                    }
                })
                .addItemBinder(new PgcSceneItemBinder((view, position) -> {
                    // While the indicator reports no anchor, each bound scene view is set as its
                    // anchor.
                    if (!mIndicator.anchorPositionInited()) {
                        mIndicator.setAnchorView(view);
                    }
                }))
                .build();
        // Stays empty until onRefreshList sets SCENES.
        vm().bind(DiscoverViewModel.SCENES, Collections.emptyList(), sceneBinding);

        RecyclerViewBinding programBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mAdRecyclerView)
                .setClickHandler("", (ListItemViewEventHandler<PGCProgram>) (clickType, position, model, args, anchor) -> {
                    // A program without a jump URL does nothing on click, not even a stat event.
                    if (!TextUtils.isEmpty(model.jumpUrl)) {
                        statClick("program_click", model);
                        UriRouter.openUri(getContext(), model.jumpUrl, false);
                    }
                })
                .addItemBinder(new PgcProgramItemBinder())
                .build();
        vm().bind(DiscoverViewModel.PROGRAMS, Collections.emptyList(), programBinding);

        RecyclerViewBinding dataBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mDataRecyclerView)
                .setClickHandler("", (ListItemViewEventHandler<PGCData>) (clickType, position, model, args, anchor) -> {
                    // Post clicks are always counted but only navigate when a jump URL exists.
                    statClick("post_click", model);
                    if (!TextUtils.isEmpty(model.jumpUrl)) {
                        UriRouter.openUri(getContext(), model.jumpUrl, false);
                    }
                })
                .addItemBinder(new PgcHeadItemBinder())
                .addItemBinder(new PgcItemBinder())
                .build();
        vm().bind("dataList", Collections.emptyList(), dataBinding);

        // The event carries an adapter position; scrollToPosition only brings it into view and
        // does not align it to the top.
        vm().bindVmEventHandler(DiscoverViewModel.VME_SCROLL_TO, (VmEventHandler<Integer>) integer -> mDataRecyclerView.scrollToPosition(integer));

        vm().bind("dataLoadingState", new ValueObserver<ListPageViewModel.State>() {
            @Override
            protected void onChanged(ListPageViewModel.State value) {
                AppLogger.print("loading state: " + value);
                // Initial refresh shows loading; success and no-more-data show content; the three
                // error states show the error view and a toast; no data shows the empty view.
                // States not listed leave the view as it is.
                switch (value) {
                    case STATE_INIT_REFRESHING:
                        getViewDelegate().showLoading();
                        break;
                    case STATE_SUCCESS:
                    case STATE_NO_MORE_DATA:
                        getViewDelegate().showContent();
                        break;
                    case STATE_ERROR:
                    case STATE_LOAD_MORE_ERROR:
                    case STATE_REFRESH_ERROR:
                        getViewDelegate().showError();
                        ToastUtils.showShort("加载失败");
                        break;
                    case STATE_NO_DATA:
                        getViewDelegate().showEmpty();
                        break;
                }
            }
        });
    }

    /**
     * type is sent only for a non-negative contentType; post_id and title are always sent.
     */
    private void statClick(String event, IStatContent content) {
        StatUtil.StatEventBuilder builder = StatUtil.createEvent(pageName(), event);
        // A negative contentType leaves out the type parameter.
        if (content.contentType() >= 0) {
            builder.addParam("type", String.valueOf(content.contentType()));
        }
        builder.addParam("post_id", String.valueOf(content.postId()));
        builder.addParam("title", content.title());
        builder.send();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load of the page; onActivityCreated runs after onViewCreated, so the bindings are
        // already in place when results arrive.
        vm().refresh();
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        // Sets both texts of the empty view each time it is shown.
        StateViewFinder.findEmptyInfoView(emptyView).setText("这一定有问题");
        StateViewFinder.findEmptyTextView(emptyView).setText("竟然是空的");
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_discover;
    }

    @Override
    public void onErrorClick(View errorView) {
        super.onErrorClick(errorView);
        // Retrying from the error view repeats the full refresh.
        vm().refresh();
    }

    @Override
    public void onTabClick() { // 点击 tab 展开顶部栏
        // Expands with animation; this undoes the collapse done by a scene click.
        mAppBarLayout.setExpanded(true, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the exposure registration done in initView.
        removeExposureViewContainer(mDataRecyclerView);
        removeExposureViewContainer(mViewPager);
    }

    /**
     * Binds each banner page from the AD at its position; it is an inner class so it can call the
     * fragment's pageName().
     */
    public class BannerAdapter extends BannerBaseAdapter<AD> {

        public BannerAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createNewView(int position, ViewGroup parent) {
            // Inflated against the parent for layout params but not attached; the banner base
            // adapter adds it.
            return LayoutInflater.from(mContext).inflate(R.layout.item_ad, parent, false);
        }

        @Override
        protected void convert(View rootView, AD data, int position) {
            ImageView image = rootView.findViewById(R.id.iv_banner);

            AppLogger.print("data.bgImgUrl = " + "%s", data.bgImgUrl);
            // All four margins are zeroed on each bind, so any margins item_ad sets are
            // overridden.
            ViewGroup.MarginLayoutParams imageLayoutParams = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
            imageLayoutParams.rightMargin = 0;
            imageLayoutParams.leftMargin = 0;
            imageLayoutParams.bottomMargin = 0;
            imageLayoutParams.topMargin = 0;
            image.setLayoutParams(imageLayoutParams);
            ImageLoaders.loadImage(image, data.bgImgUrl, 0);
            // Reports the ad with its view and position each time a page is bound.
            AdStatReporter.report(AdContentItem.createAdContentItem(data), rootView, pageName(), position);
        }
    }
}
