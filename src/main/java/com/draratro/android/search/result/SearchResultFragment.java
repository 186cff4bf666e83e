/*
 * Shows search results as three pages in a ViewPager with a tab strip: all results, moments and
 * users, in that order. The child fragments are built in the constructor and attached once the
 * view exists. A target page passed in the arguments under SEARCH_TARGET is selected once and then
 * removed. search passes the keyword and search type to every child, and each child must implement
 * ISearchView.
 */
package com.draratro.android.search.result;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.util.ResourceColorUtils;
import com.gallavik.pin.module.home.TuDingHomeFragment.HomePageAdapter;
import com.draratro.android.search.ISearchView;
import com.draratro.android.search.result.all.AllResultFragment;
import com.draratro.android.search.result.content.MomentResultFragment;
import com.draratro.android.search.result.user.UserResultFragment;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends WeltezoBaseFragment {

    public static final String SEARCH_KEY = "search_key";
    public static final String SEARCH_TYPE = "search_type";
    public static final String SEARCH_TARGET = "search_target";

    /**
     * This order fixes the page indexes used by the target switch, the tab titles and the
     * more-users jump to page 2.
     */
    private List<WeltezoBaseFragment> fragments = new ArrayList<>();
    private HomePageAdapter mAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    public SearchResultFragment() {
        // The more-users click jumps to page 2, the user results; it reads mViewPager when
        // clicked, so it needs initViews to have run.
        fragments.add(new AllResultFragment().setMoreUserClickListener(v->{
            mViewPager.setCurrentItem(2);
        }));
        fragments.add(new MomentResultFragment());
        fragments.add(new UserResultFragment());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        doBindings();
        switchSearchTargetPage();
    }

    private void initViews(View view) {
        mTabLayout = view.findViewById(R.id.tab_layout);
        mViewPager = view.findViewById(R.id.vp_result);
        mAdapter = newFragmentPagerAdapter(HomePageAdapter.class);
        mAdapter.setFragments(fragments);
        // A limit of size minus one, here 2, keeps all three pages alive whichever one is shown.
        mViewPager.setOffscreenPageLimit(fragments.size() - 1);
        mViewPager.setAdapter(mAdapter);
        // setupWithViewPager creates the tabs from the adapter, so initTabLayout must run after it
        // for getTabCount to see them.
        mTabLayout.setupWithViewPager(mViewPager);
        initTabLayout();
    }

    private void initTabLayout() {
        // Titles are indexed by tab position, so the tab count must not exceed these three
        // entries.
        String[] tabs = new String[]{"全部", "瞬间", "用户"};
        for (int i = 0, size = mTabLayout.getTabCount(); i < size; i++) {
            View tabView = getLayoutInflater().inflate(R.layout.item_search_tag, mTabLayout, false);
            TextView tagName = tabView.findViewById(R.id.text1);
            tagName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tagName.setText(tabs[i]);
            mTabLayout.getTabAt(i).setCustomView(tabView);
        }

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();
                TextView tagName = tabView.findViewById(R.id.text1);
                tagName.setTextColor(ResourceColorUtils.getColor(R.color.primarytheme1));
                tagName.setTypeface(Typeface.DEFAULT_BOLD);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();
                TextView tagName = tabView.findViewById(R.id.text1);
                tagName.setTextColor(ResourceColorUtils.getColor(R.color.default_text2));
                tagName.setTypeface(Typeface.DEFAULT);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab applies the selected style again.
                onTabSelected(tab);
            }
        });

        // Selecting tab 0 after the listener is added gives it the selected style. If it was
        // already selected, the reselect callback applies the same style.
        TabLayout.Tab tabAt = mTabLayout.getTabAt(0);
        if (tabAt != null) {
            tabAt.select();
        }
    }

    private void switchSearchTargetPage() {
        String searchTarget = getArgumentsSafe().getString(SEARCH_TARGET);
        // mViewPager is null before onViewCreated, so an early call from search changes nothing
        // and keeps the target for later.
        if (mViewPager != null && searchTarget != null) {
            // An unknown target leaves the current page as it is, but the key is still removed
            // below.
            switch (searchTarget) {
                case "/all":
                    mViewPager.setCurrentItem(0);
                    break;
                case "/article":
                    mViewPager.setCurrentItem(1);
                    break;
                case "/user":
                    mViewPager.setCurrentItem(2);
                    break;
            }
            // 目标页只切换一次，用完即移除
            Bundle bundle = getArgumentsSafe();
            // Removing the key lets later searches keep whichever tab the user is on.
            bundle.remove(SEARCH_TARGET);
            setArguments(bundle);
        }
    }

    /**
     * 切换到目标tab，并把搜索词分发给各结果页
     */
    public void search(String keyword, int searchType) {
        switchSearchTargetPage();
        // Each child gets the keyword and type in its arguments before its search runs. The cast
        // needs every child to implement ISearchView.
        for (WeltezoBaseFragment fragment : fragments) {
            Bundle bundle = getArgumentsSafe();
            bundle.putString(SEARCH_KEY, keyword);
            bundle.putInt(SEARCH_TYPE, searchType);
            fragment.setArguments(bundle);
            ((ISearchView) fragment).search(keyword);
        }
    }

    private void doBindings() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_search_result_container;
    }
}
