/*
 * Builds the home screen, where a tab strip of emotion categories sits above a ViewPager of
 * template list pages, and shows loading, error and empty states from the shared view model.
 * onViewCreated finds the views, then initViews wires the clicks, the pager and the header fade.
 * doBindings then observes the loading state and registers a tab list watcher, and only after that
 * is vm().initTabList() called. initTabLayout turns the tab list into page fragments and custom
 * tab views once per view. Selecting a tab swaps its icon and cross-fades the root background. The
 * current page index is saved in instance state and becomes the default tab after recreation.
 */
package com.gallavik.pin.module.home;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.mvvm.VmProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.au.pattern.collection.ListChangeEvent;
import com.au.pattern.collection.ObservableList;
import com.au.utils.collection.CollectionUtil;
import com.au.vm.utils.FromUI;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.cache.ImageCacheUtils;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.pojo.EmotionTabData;
import com.gallavik.pin.module.home.templatelist.RecommendTemplateListFragment;
import com.gallavik.pin.module.home.templatelist.RecommendTemplateListViewModel;
import com.gallavik.pin.module.home.templatelist.TemplateListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 首页图钉 fragment
 */
@PageName("home_page")
public class TuDingHomeFragment extends WeltezoBaseFragment<RecommendTemplateListViewModel> implements MainTabClickListener {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private AppBarLayout mAppBarLayout;
    private View mMineEntry, mSquareEntry;
    // 顶部栏，随 AppBar 滚动改变透明度
    private View mHeaderView;
    /**
     * The header fade distance in pixels: the header is opaque at verticalOffset 0 and fully
     * transparent once the app bar has scrolled up by 56dp.
     */
    private float mHeaderAlphaOffset = DensityUtil.dpToPx(56f);
    private View mErrorView, mEmptyView;
    private LottieAnimationView mLoadingView;
    private ViewGroup mRootContainer;
    /**
     * Bundle key under which onSaveInstanceState stores the pager's current item.
     */
    private static final String SAVE_STATE_TAB_INDEX = "save_state_tab_index";

    private HomePageAdapter mPageAdapter;
    /**
     * Page fragments, indexed like the tab list; initTabLayout fills this only while it is empty,
     * so a recreated view reuses the existing instances.
     */
    private List<WeltezoBaseFragment> mFragments = new ArrayList<>();
    /**
     * Target height for tab icons; loadTabIcon scales each bitmap to this height and keeps its
     * aspect ratio.
     */
    private static final int TAB_ICON_HEIGHT = DensityUtil.dpToPx(32f);
    /**
     * Index of the tab to select when the tabs are built; defaults to the first tab and is
     * restored from saved state.
     */
    private int mSaveTabIndex = 0;

    /**
     * Background cross-fade currently installed on mRootContainer, replaced on every updateBgColor
     * call.
     */
    private TransitionDrawable mTransitionDrawable;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_home_tuding;
    }

    @Override
    protected RecommendTemplateListViewModel createViewModel() {
        // The view model is obtained from the hosting activity, so its lifetime follows the
        // activity rather than this fragment.
        return VmProviders.of(getActivity()).get(RecommendTemplateListViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Only the saved index is read here; it is applied later, when initTabLayout selects
            // the default tab.
            mSaveTabIndex = savedInstanceState.getInt(SAVE_STATE_TAB_INDEX, 0);
        }
        mHeaderView = view.findViewById(R.id.rl_header); // toolbar
        mAppBarLayout = view.findViewById(R.id.app_bar);
        mMineEntry = view.findViewById(R.id.iv_mine_entry);
        mSquareEntry = view.findViewById(R.id.iv_square_entry);
        mViewPager = view.findViewById(R.id.view_pager);
        mTabLayout = view.findViewById(R.id.tab_layout);
        mErrorView = view.findViewById(R.id.error_root_layout);
        mEmptyView = view.findViewById(R.id.empty_root_layout);
        mLoadingView = view.findViewById(R.id.progress_lottie);
        mRootContainer = view.findViewById(R.id.root_container);

        // initViews must run before doBindings, because the state observer and initTabLayout use
        // the adapter and the views set up there.
        initViews();
        doBindings();
        // Runs after doBindings, so the tab list watcher is already registered when tabs are
        // added.
        vm().initTabList();
    }

    private void initViews() {
        // Both header entries use throttled listeners so that a rapid double tap does not open two
        // screens.
        ViewUtils.setThrottledClickListener(mMineEntry, v -> {
            ActivityNavigator.startUserActivity(getContext(), UserSession.getInstance().getUser());
            // 点击个人中心
            StatUtil.event("home_page", "personal_click").send();
        });
        ViewUtils.setThrottledClickListener(mSquareEntry, v -> {
            // 进入广场
            StatUtil.event(pageName(), "square_click").send();
            ActivityNavigator.startTuDingSquare(getContext());
        });

        // Both the error button and the empty text trigger vm().refresh(), which should drive the
        // loading state observer again.
        ViewUtils.setThrottledClickListener(mErrorView.findViewById(R.id.btn_error), v -> {
            vm().refresh();
        });
        // The cast requires the error root to be a LinearLayout; its content is pinned to the top
        // with a 30dp margin above the image, and the empty view below gets the same treatment.
        LinearLayout errorLinearLayout = (LinearLayout) mErrorView;
        errorLinearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ImageView errorIv = StateViewFinder.findErrorImageView(mErrorView);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) errorIv.getLayoutParams();
        params.topMargin = DensityUtil.dpToPx(30f);
        errorIv.setLayoutParams(params);

        ViewUtils.setThrottledClickListener(mEmptyView.findViewById(R.id.tv_empty), v -> {
            vm().refresh();
        });
        LinearLayout emptyLinearLayout = (LinearLayout) mEmptyView;
        emptyLinearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ImageView emptyIv = StateViewFinder.findEmptyImageView(mEmptyView);
        ViewGroup.MarginLayoutParams emptyParams = (ViewGroup.MarginLayoutParams) emptyIv.getLayoutParams();
        emptyParams.topMargin = DensityUtil.dpToPx(30f);
        emptyIv.setLayoutParams(emptyParams);
        ((TextView) mEmptyView.findViewById(R.id.tv_empty_info)).setText("暂无数据");

        // Starts with one offscreen page; onPageSelected raises the limit as the user moves right.
        mViewPager.setOffscreenPageLimit(1);
        mPageAdapter = newFragmentPagerAdapter(HomePageAdapter.class);
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // 点击图钉tab，统计点击
                StatUtil.event(pageName(), "emotion_click")
                        .put("emotion_id",
                                vm().tabList().get(position).id)
                        .send();
                // Raises the limit to position + 1, so that, for example, selecting page 3 keeps 4
                // pages on each side alive; the limit only grows and is never lowered. The
                // statistics event above assumes that pager positions index vm().tabList()
                // directly.
                if (position + 1 > mViewPager.getOffscreenPageLimit()) {
                    mViewPager.setOffscreenPageLimit(position + 1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.default_text1));
        // Alpha is (verticalOffset + d) / d with d = mHeaderAlphaOffset: for d = 168px, offset 0
        // gives 1.0, offset -84 gives 0.5 and offset -168 gives 0.
        mAppBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            mHeaderView.setAlpha((verticalOffset + mHeaderAlphaOffset) / mHeaderAlphaOffset);
        });
    }

    private void initTabLayout(List<EmotionTabData> tabList) {
        // The tabs are built once per view. Once the adapter has pages, later tab list updates
        // are ignored and never rebuild the pager or the tabs. Fragments are created once and
        // reused when the view is created again.
        if (mPageAdapter.getCount() > 0) {
            return;
        }

        // When fragments survive from an earlier view, size is 0 and the loop is skipped, so the
        // pages keep the tabs they were built with.
        int size = CollectionUtil.isEmpty(mFragments) ? tabList.size() : 0;
        for (int i = 0; i < size; i++) {
            EmotionTabData tab = tabList.get(i);
            // Only the first tab gets the recommend list page; every later tab gets a plain
            // TemplateListFragment.
            mFragments.add(i == 0 ? RecommendTemplateListFragment.newInstance(tab.id, tab.name) :
                    TemplateListFragment.newInstance(tab.id, tab.name));
        }
        // setFragments notifies the adapter first, and setupWithViewPager then creates one tab per
        // adapter page, so tabCount equals mFragments.size().
        mPageAdapter.setFragments(mFragments);
        mTabLayout.setupWithViewPager(mViewPager);
        int defaultIndex = mSaveTabIndex;
        int tabCount = mTabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            // Reads the tab list by tab index, which assumes the list has at least as many entries
            // as there are pages.
            EmotionTabData tabData = tabList.get(i);
            View customTab = getLayoutInflater().inflate(R.layout.tuding_home_tab_item, mTabLayout, false);
            TextView titleView = customTab.findViewById(R.id.tv_home_tab_title);
            titleView.setText(tabData.name);
            TextView engTitleView = customTab.findViewById(R.id.tv_home_tab_title_eng);
            engTitleView.setText(tabData.enName);
            ImageView iconView = customTab.findViewById(R.id.iv_home_tab_icon);
            // Only the default tab starts with its selection icon; all other tabs start with the
            // normal icon.
            loadTabIcon(iconView, i == defaultIndex ? tabData.selectionIconUrl : tabData.iconUrl);
            TabLayout.Tab tabAt = mTabLayout.getTabAt(i);
            int tabHPadding = DensityUtil.dpToPx(12f);
            // Gives each tab a 12dp start and end padding around the custom view.
            ViewCompat.setPaddingRelative(tabAt.view, tabHPadding, 0, tabHPadding, 0);
            tabAt.setCustomView(customTab);
        }
        // Selecting a tab swaps in its selection icon and fades the background to its color.
        // Unselecting restores the normal icon. Reselecting repeats the selection and also runs
        // onTabClick, which expands the app bar and forwards the click to the page.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                EmotionTabData data = vm().getTabData(tab.getPosition());
                if (data != null) {
                    View customTabSelectedView = tab.getCustomView();
                    updateTabSelectState(customTabSelectedView, data.selectionIconUrl);
                    updateBgColor(data.bgColor);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                EmotionTabData data = vm().getTabData(tab.getPosition());
                if (data != null) {
                    View customTabUnselectedView = tab.getCustomView();
                    updateTabSelectState(customTabUnselectedView, data.iconUrl);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
                onTabClick();
            }
        });
        // An out-of-range saved index returns no tab, and then nothing is selected or reported.
        // Otherwise the same emotion_click event that onPageSelected sends is sent for the initial
        // tab.
        TabLayout.Tab tab = mTabLayout.getTabAt(defaultIndex);
        if (tab != null) {
            tab.select();
            StatUtil.event(pageName(), "emotion_click")
                    .put("emotion_id",
                            tabList.get(defaultIndex).id)
                    .send();
        }
    }

    /**
     * Leaves the icon unchanged for a null view or an empty URL. A cached file that exists and
     * decodes is shown at once, synchronously; in every other case the icon falls back to the
     * asynchronous Glide load.
     */
    private void updateTabSelectState(View v, String iconUrl) {
        if (v == null || TextUtils.isEmpty(iconUrl)) {
            return;
        }
        ImageView iconView = v.findViewById(R.id.iv_home_tab_icon);
        File iconCacheFile = ImageCacheUtils.getCachedFile(getContext(), iconUrl);
        if (FileUtils.exists(iconCacheFile)) {
            Bitmap bitmap = BitmapUtils.decodeFileBitmap(iconCacheFile);
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
                return;
            }
        }
        loadTabIcon(iconView, iconUrl);
    }

    /**
     * Loads the URL as a bitmap through Glide into an anonymous target tied to the image view's
     * lifecycle.
     */
    private void loadTabIcon(ImageView imageView, String iconUrl) {
        Glide.with(imageView)
                .asBitmap()
                .load(iconUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        applyBitmap(resource, transition);
                    }

                    public void applyBitmap(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        int tabIconRefHeight = TAB_ICON_HEIGHT;
                        int resHeight = resource.getHeight();
                        // Scales to the fixed height with truncating integer math: with a 96px
                        // target, a 120x48 bitmap becomes 240x96. A zero height skips scaling to
                        // avoid dividing by zero.
                        if (resHeight > 0) {
                            resource = Bitmap.createScaledBitmap(resource,
                                    resource.getWidth() * tabIconRefHeight / resHeight, tabIconRefHeight, false);
                        }
                        imageView.setImageBitmap(resource);
                        // Sets the view's layout width to match the scaled bitmap, so that wide
                        // icons are not squeezed into a fixed width.
                        if (resource.getWidth() > 0
                                && imageView.getLayoutParams().width != resource.getWidth()) {
                            imageView.getLayoutParams().width = resource.getWidth();
                        }
                    }
                });
    }

    /**
     * An empty color string falls back to "#FFFFFF", and one that Color.parseColor rejects, such
     * as "red-ish", leaves targetColor at white; surrounding spaces are trimmed before parsing.
     */
    private void updateBgColor(String bgColor) {
        String targetColorStr = !TextUtils.isEmpty(bgColor) ? bgColor.trim() : "#FFFFFF";
        int startColor = Color.WHITE;
        int targetColor = Color.WHITE;
        try {
            targetColor = Color.parseColor(targetColorStr);
        } catch (Exception ignore) {
        }

        Drawable currentDrawable = mRootContainer.getBackground();
        // For an earlier fade, layer 1 is the color it was heading to, so a new fade starts there
        // even if the old one has not finished.
        if (currentDrawable instanceof TransitionDrawable) {
            currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
        }
        // Without any background, white is installed first so the fade has a start layer.
        if (currentDrawable == null) {
            mRootContainer.setBackgroundColor(startColor);
            currentDrawable = mRootContainer.getBackground();
        }
        if (mTransitionDrawable != null) {
            mTransitionDrawable = null;
        }
        Drawable[] drawables = new Drawable[2];
        // The fade starts from the color showing now (for an earlier TransitionDrawable, only its
        // top layer). Each tab change therefore fades from the previous color.
        drawables[0] = currentDrawable;
        drawables[1] = new ColorDrawable(targetColor);
        mTransitionDrawable = new TransitionDrawable(drawables);
        mTransitionDrawable.setCrossFadeEnabled(true);
        mRootContainer.setBackground(mTransitionDrawable);
        // Cross-fade takes 1000 ms; because cross-fading is on, the start layer fades out while
        // the target fades in.
        mTransitionDrawable.startTransition(1000);
    }

    private void doBindings() {
        // Maps the list loading state onto the loading, error, empty and pager views; each case
        // except the first leaves exactly one of them visible.
        vm().bind("vme_loading_state", new ValueObserver<ListPageViewModel.State>() {
            @Override
            protected void onChanged(ListPageViewModel.State state) {
                switch (state) {
                    // The initial refresh hides the error and empty views but does not touch the
                    // pager's visibility.
                    case STATE_INIT_REFRESHING:
                        mErrorView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);
                        mLoadingView.playAnimation();
                        mLoadingView.setVisibility(View.VISIBLE);
                        break;
                    case STATE_ERROR:
                        mLoadingView.setVisibility(View.GONE);
                        mLoadingView.cancelAnimation();
                        // Resetting to frame 0 makes the next initial refresh start the animation
                        // from the beginning.
                        mLoadingView.setFrame(0);
                        mErrorView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                        mViewPager.setVisibility(View.GONE);
                        break;
                    case STATE_NO_DATA:
                        mLoadingView.setVisibility(View.GONE);
                        mLoadingView.cancelAnimation();
                        mLoadingView.setFrame(0);
                        mErrorView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                        mViewPager.setVisibility(View.GONE);
                        break;
                    // Any other state, including later refreshes, hides the loading and state
                    // views and shows the pager.
                    default:
                        mLoadingView.setVisibility(View.GONE);
                        mLoadingView.cancelAnimation();
                        mLoadingView.setFrame(0);
                        mErrorView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);
                        mViewPager.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // If tabs are not loaded yet, the tabs are built on the first add event. If
        // the list already has items, the tabs are built right away.
        if (CollectionUtil.isEmpty((Collection<?>) vm().tabList())) {
            // Only TYPE_ADD events build tabs, and only from the items of that event. Later
            // additions reach initTabLayout but return early once the adapter has pages.
            vm().tabList().register(new FromUI.WatchList<EmotionTabData>() {
                @Override
                public void onUpdate(ObservableList<EmotionTabData> list, ListChangeEvent<EmotionTabData> change) {
                    if (change.getType() == ListChangeEvent.TYPE_ADD) {
                        initTabLayout(change.getItems());
                    }
                }
            });
        } else {
            initTabLayout(vm().tabList());
        }
    }

    @Override
    public void onTabClick() {
        if (mAppBarLayout != null) {
            mAppBarLayout.setExpanded(true, true);
            int index = mViewPager.getCurrentItem();
            // The bounds check covers a pager index that has no fragment yet, as before the tabs
            // are built.
            if (index < mFragments.size() && index >= 0) {
                WeltezoBaseFragment fragment = mFragments.get(index);
                if (fragment instanceof MainTabClickListener) {
                    ((MainTabClickListener) fragment).onTabClick();
                }
            }
        }
    }

    /**
     * Pager adapter whose pages come from a list supplied after construction; the count is 0 until
     * setFragments provides a list with entries.
     */
    public static class HomePageAdapter extends FragmentPagerAdapter {
        private List<WeltezoBaseFragment> mFragmentList;

        public HomePageAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Keeps the passed list itself, here mFragments, and notifies the pager so that the count
         * and the tabs are refreshed.
         */
        public void setFragments(List<WeltezoBaseFragment> fragments) {
            this.mFragmentList = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return this.mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return CollectionUtil.size(mFragmentList);
        }
    }

    /**
     * Saves the page shown now; onViewCreated reads it back into mSaveTabIndex, and initTabLayout
     * uses it as the default tab.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(SAVE_STATE_TAB_INDEX, mViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

}
