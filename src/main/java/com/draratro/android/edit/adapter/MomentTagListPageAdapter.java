/*
 * Supplies a ViewPager with tag-list fragments and their page titles, both given together through
 * setData and read by position.
 */
package com.draratro.android.edit.adapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.edit.view.MomentTagListFragment;

import java.util.List;

public class MomentTagListPageAdapter extends FragmentPagerAdapter {

    private List<MomentTagListFragment> mFragmentList;
    private List<String> mPageTitleList;

    public MomentTagListPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Must be called before the pager asks for the count or any item, because getItem and getCount
     * read mFragmentList without a null check. The lists are kept by reference.
     */
    public void setData(List<MomentTagListFragment> fragmentList, List<String> pageTitleList) {
        mFragmentList = fragmentList;
        mPageTitleList = pageTitleList;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // With no titles, every page gets an empty title. Otherwise titles are read at the same
        // positions as the fragments, so the title list needs at least as many entries.
        if (CollectionUtil.isEmpty(mPageTitleList)) {
            return "";
        }
        return mPageTitleList.get(position);
    }
}
