/*
 * Corrects the case where ViewPager2 settles on a page without reporting it as selected. During
 * settling, a scroll callback that lands exactly on a page (offset 0) other than the current item
 * records that position. When the scroll state next becomes idle, the pager moves there,
 * onPageSelected is called once for it, and the record resets to -1.
 */
package com.weltezo.android.widget.viewpager2;

import androidx.viewpager2.widget.ViewPager2;

/**
 * ViewPager2滚动时有时候选中的页面没有回调Callback，在此修正。
 */
public abstract class ViewPager2PageChangeCallback extends ViewPager2.OnPageChangeCallback {

    private int mCorrectedPositionWhenIdle = -1;
    private ViewPager2 mViewPager2;

    public ViewPager2PageChangeCallback(ViewPager2 viewPager2) {
        mViewPager2 = viewPager2;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        if (mViewPager2.getScrollState() == ViewPager2.SCROLL_STATE_SETTLING
                && positionOffset == 0
                && position != mViewPager2.getCurrentItem()) {
            mCorrectedPositionWhenIdle = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        if (state == ViewPager2.SCROLL_STATE_IDLE &&
                mCorrectedPositionWhenIdle != -1) {
            mViewPager2.setCurrentItem(mCorrectedPositionWhenIdle);
            onPageSelected(mCorrectedPositionWhenIdle);
            mCorrectedPositionWhenIdle = -1;
        }
    }
}
