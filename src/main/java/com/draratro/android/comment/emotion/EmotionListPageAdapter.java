/*
 * Serves pages and tab titles from two parallel lists given by setData. setData must run before
 * the adapter is attached, because getItem and getCount read the page list directly.
 */
package com.draratro.android.comment.emotion;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.au.utils.collection.CollectionUtil;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

import java.util.List;

/** 表情列表Adapter */
public class EmotionListPageAdapter extends FragmentPagerAdapter {
  private List<WeltezoBaseFragment> mFragmentList;
  private List<String> mPageTitleList;

  public EmotionListPageAdapter(FragmentManager fm) {
    super(fm);
  }

  public void setData(List<WeltezoBaseFragment> fragments, List<String> titles) {
    this.mFragmentList = fragments;
    this.mPageTitleList = titles;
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
    if (CollectionUtil.isEmpty(mPageTitleList)) {
      return "";
    }
    // Titles are indexed by page position, so a non-empty title list needs an entry for every
    // page. An empty title list gives every page an empty title.
    return mPageTitleList.get(position);
  }
}
