/*
 * Builds a tag picker for moments. The view model loads tag categories, and each category becomes
 * a MomentTagListFragment page in a ViewPager with a matching TabLayout tab; a strip of recently
 * used tags can appear above them. Tags already chosen are passed in through setSelectedTagList
 * before the categories arrive, and are forwarded to every page and to the view model when the
 * pages are built. Selecting or unselecting a tag, whether from outside or through view-model
 * events, is fanned out to all pages so their states stay in step. A failed or empty category load
 * shows the error or empty view, and tapping either one reloads.
 */
package com.draratro.android.edit.view;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.ParcelableBundleUtils;
import com.weltezo.android.util.StateViewFinder;
import com.draratro.android.edit.adapter.MomentTagListPageAdapter;
import com.draratro.android.edit.binding.RecentTagBinding;
import com.draratro.android.edit.listener.OnTagItemClickListener;
import com.draratro.android.edit.pojo.HashTagCategoryInfo;
import com.draratro.android.edit.viewmodel.MomentTagViewModel;
import com.weltezo.android.util.ViewUtils;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MomentTagFragment extends WeltezoBaseFragment<MomentTagViewModel> {
    private static final String ARG_SELECTED_TAG_LIST = "arg_selected_tag_list";

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Rebuilt on each successful category load and empty until then, so selectTag and unselectTag
     * do nothing before content exists.
     */
    private ArrayList<MomentTagListFragment> mFragments = new ArrayList<>();

    private ViewGroup mHeaderContainer;
    private View mRecentUsedTagContainer;
    private RecyclerView mRecentUsedTagListView;
    private View mBtnClearRecentUsed;

    private OnTagItemClickListener mTagItemClickListener;
    /**
     * Shared by every show or hide of the recent-tag container, so both changes animate over 200
     * ms.
     */
    private Transition mTransition;

    public static MomentTagFragment newInstance() {
        return new MomentTagFragment();
    }

    public void setOnTagItemClickListener(OnTagItemClickListener listener) {
        mTagItemClickListener = listener;
    }

    public void setSelectedTagList(List<HashTagInfo> tagList) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // The list is merged into any existing arguments and read only in initContentView, so a
        // call made after the categories are shown affects only the next rebuild.
        args = ParcelableBundleUtils.putParcelableList(args, ARG_SELECTED_TAG_LIST, tagList);
        setArguments(args); // 保存
    }

    public void unselectTag(HashTagInfo tagInfo) {
        if (CollectionUtil.isEmpty(mFragments)) {
            return;
        }
        // Every page is told, not just the visible one; a page ignores the call while its view
        // model is not available.
        for (MomentTagListFragment fragment : mFragments) {
            fragment.unselectTag(tagInfo);
        }
    }

    public void selectTag(HashTagInfo tagInfo) {
        if (CollectionUtil.isEmpty(mFragments)) {
            return;
        }
        for (MomentTagListFragment fragment : mFragments) {
            fragment.selectTag(tagInfo);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_moment_tag;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        doBinding();
    }


    private void initView(View rootView) {
        mTabLayout = rootView.findViewById(R.id.tab_layout);
        mViewPager = rootView.findViewById(R.id.viewpager);

        mHeaderContainer = rootView.findViewById(R.id.header_container);
        mRecentUsedTagContainer = rootView.findViewById(R.id.recent_used_tag_container);
        mRecentUsedTagListView = rootView.findViewById(R.id.recent_used_tag_list);
        mBtnClearRecentUsed = rootView.findViewById(R.id.clear_recent_used);

        ViewUtils.setThrottledClickListener(mBtnClearRecentUsed, v -> {
            vm().clearRecentUsedTagList();
        });

        mTransition = new AutoTransition();
        mTransition.setDuration(200);
    }

    private void doBinding() {
        vm().bindVmEventHandler("vme_get_tag_category_info_failure", o -> {
            // The tabs are hidden along with the content, so only the error view remains.
            getViewDelegate().showError();
            mTabLayout.setVisibility(View.GONE);
        }).bindVmEventHandler("tag_category_info", (VmEventHandler<List<HashTagCategoryInfo>>) data -> {
            // A null or empty category list counts as no data and shows the empty view instead of
            // building pages.
            if (CollectionUtil.isEmpty(data)) {
                getViewDelegate().showEmpty();
                mTabLayout.setVisibility(View.GONE);
            } else {
                initContentView(data);
                getViewDelegate().showContent();
                mTabLayout.setVisibility(View.VISIBLE);
            }
        }).bindVmEventHandler("vme_has_recent_used_tag_list", (VmEventHandler<Boolean>) data -> {
            TransitionManager.beginDelayedTransition(mHeaderContainer, mTransition);
            // A null flag counts as false and hides the strip.
            if (data != null && data) {
                mRecentUsedTagContainer.setVisibility(View.VISIBLE);
            } else {
                mRecentUsedTagContainer.setVisibility(View.GONE);
            }
        });

        // Leaves 4 dp of transparent space on the right of each recent tag in the horizontal
        // strip.
        SpaceItemDecoration decoration = new SpaceItemDecoration(ContextCompat.getColor(getContext(), android.R.color.transparent),
                SpaceItemDecoration.SIDE_RIGHT, (side, position, index) -> DensityUtil.dp2px(4.0f));

        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecentUsedTagListView)
                .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false))
                .setItemDecoration(decoration)
                .setClickHandler("ve_click_recent_used_item", vm())
                .addItemBinder(new RecentTagBinding(vm()))
                .build();

        // Binds the strip with an empty list; the view model supplies recent_used_tag_list later.
        vm().bind("recent_used_tag_list", Collections.emptyList(), binding);

        vm().bindVmEventHandler("vme_delete_selected_tag_item", (VmEventHandler<HashTagInfo>) data -> {
            for (MomentTagListFragment fragment : mFragments) {
                fragment.unselectTag(data);
            }
        });


        // The outside listener is told first, then every page marks the tag selected, mirroring
        // the delete path, which only unselects pages.
        vm().bindVmEventHandler("vme_add_selected_tag_item", (VmEventHandler<HashTagInfo>) data -> {
            if (mTagItemClickListener != null) {
                mTagItemClickListener.onItemClick(data);
            }
            for (MomentTagListFragment fragment : mFragments) {
                fragment.selectTag(data);
            }
        });
        vm().bindVmEventHandler("vme_clear_recent_used_tag_list_success", o -> {
            TransitionManager.beginDelayedTransition(mHeaderContainer, mTransition);
            mRecentUsedTagContainer.setVisibility(View.GONE);
        });

        //初始化加载标签列表
        vm().loadTagCategoryList();
        // Categories and recent tags are requested after every handler above is bound, so their
        // result events find the handlers already in place.
        vm().loadRecentUsedTagList();
    }

    private void initContentView(List<HashTagCategoryInfo> data) {
        List<String> pageTitleList = new ArrayList<>();
        // 重新初始化数据
        mFragments.clear();

        // 获取已选标签列表
        List<HashTagInfo> selectedTags = ParcelableBundleUtils.getParcelableList(getArgumentsSafe(), ARG_SELECTED_TAG_LIST);

        // One page per category, in list order, each given the same click listener and the same
        // selected-tag list; titles are collected in the same order for the tabs.
        for (HashTagCategoryInfo cate : data) {
            MomentTagListFragment fragment = MomentTagListFragment.newInstance(cate);
            fragment.setOnTagItemClickListener(mTagItemClickListener);
            fragment.setSelectedTagList(selectedTags);
            mFragments.add(fragment);
            pageTitleList.add(cate.name);
        }

        // The view model receives the same selected list that the pages were given.
        vm().setSelectedTagList(selectedTags);

        MomentTagListPageAdapter adapter = newFragmentPagerAdapter(MomentTagListPageAdapter.class);
        adapter.setData(mFragments, pageTitleList);

        mViewPager.setAdapter(adapter);
        // An offscreen limit equal to the page count creates and keeps every page, so fanned-out
        // selection changes reach pages the user has not visited.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        mTabLayout.setupWithViewPager(mViewPager);

        //依次添加页栏
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            // Each tab's default view is replaced by the tab_moment_category layout showing title
            // i from pageTitleList, so the tab count is expected to match the number of
            // categories.
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                View tabItem = getLayoutInflater().inflate(R.layout.tab_moment_category, mTabLayout, false);
                TextView name = tabItem.findViewById(R.id.name);
                name.setText(pageTitleList.get(i));
                tab.setCustomView(tabItem);
            }
        }

        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Tab styling comes only from this listener: the selected tab turns bold with the primary
        // text colour, and the others revert to the default typeface and the secondary colour.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View custView = tab.getCustomView();
                if (custView != null) {
                    TextView name = custView.findViewById(R.id.name);
                    changeTabNameStyle(name, true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View custView = tab.getCustomView();
                if (custView != null) {
                    TextView name = custView.findViewById(R.id.name);
                    changeTabNameStyle(name, false);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselection re-applies the selected style. setupWithViewPager may already have
                // selected the first tab before this listener was added, in which case
                // firstTab.select() arrives here rather than in onTabSelected.
                onTabSelected(tab);
            }
        });

        TabLayout.Tab firstTab = mTabLayout.getTabAt(0);
        if (firstTab != null) {
            firstTab.select(); // 默认选择第一项
        }
    }


    private void changeTabNameStyle(TextView name, boolean bold) {
        if (bold) {
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text1));
            // Keeps the current typeface family and only adds the bold style; the unselected
            // branch passes null, returning to the default typeface.
            name.setTypeface(name.getTypeface(), Typeface.BOLD);
        } else {
            name.setTypeface(null);
            name.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text2));
        }
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        // Both texts replace whatever the base class set when the empty view appears.
        StateViewFinder.findEmptyInfoView(emptyView).setText("暂无数据");
        StateViewFinder.findEmptyTextView(emptyView).setText("点击刷新");
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
        StateViewFinder.findErrorButton(errorView).setText("点击重试");
    }

    @Override
    public void onEmptyClick(View emptyView) {
        super.onEmptyClick(emptyView);
        // Tapping the empty or error view reloads only the categories; the recent-tag strip is not
        // requested again.
        vm().loadTagCategoryList();
    }

    @Override
    public void onErrorClick(View emptyView) {
        super.onErrorClick(emptyView);
        vm().loadTagCategoryList();
    }
}
