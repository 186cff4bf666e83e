/*
 * Supplies a prebuilt list of category fragments and their titles to a ViewPager. setData must be
 * called before the pager asks for items or a count, since both read the fragment list directly.
 */
package com.gallavik.pin.module.edit.poster.template;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.au.utils.collection.CollectionUtil;

import java.util.List;

public class TemplateCategoryListPageAdapter extends FragmentPagerAdapter {

    private List<TemplateCategoryListFragment> mFragmentList;
    private List<String> mPageTitleList;

    public TemplateCategoryListPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Both lists are kept as given, not copied; titles are looked up by the same position as
     * fragments.
     */
    public void setData(List<TemplateCategoryListFragment> itemList, List<String> titleList) {
        mFragmentList = itemList;
        mPageTitleList = titleList;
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
        // A null or empty title list yields empty titles instead of a failed lookup.
        if(CollectionUtil.isEmpty(mPageTitleList)){
            return "";
        }else {
            return mPageTitleList.get(position);
        }
    }

}
