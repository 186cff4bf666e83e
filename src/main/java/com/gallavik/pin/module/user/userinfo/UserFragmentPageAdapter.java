/*
 * Pages through a list of fragments that a caller supplies: getItem indexes the list set by
 * setFragments, and the count follows that same list.
 */
package com.gallavik.pin.module.user.userinfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.au.utils.collection.CollectionUtil;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.List;

/**
 * 个人主页的作品/喜欢两页
 */
public class UserFragmentPageAdapter extends FragmentPagerAdapter {
    private List<WeltezoBaseFragment> mFragmentList;

    public UserFragmentPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<WeltezoBaseFragment> fragments) {
        // The adapter keeps the fragment's own list, not a copy.
        this.mFragmentList = fragments;
        // Tells the pager that the count may have changed so it reloads its pages.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return CollectionUtil.size(mFragmentList);
    }
}
