/*
 * Wraps a ViewPager and an optional BannerViewIndicator found among its descendants, adding a
 * pager at index 0 when there is none. While auto scroll is on, it advances the pager one page
 * every 4 seconds. The owner sets the adapter, then calls resetCurrentPosition with the item
 * count, which is used for both looping and mapping pages to dots. The posted mScrollTask is
 * cancelled on touch down and on detach, and reposted on touch up or cancel and on attach.
 */
package com.draratro.android.widget.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Auto-scrolling banner: the ViewPager and the {@link BannerViewIndicator} inside this layout
 * (a ViewPager is added when the layout has none). Touching the banner pauses the auto scroll.
 */
public class BannerView extends FrameLayout {
    private static final long AUTO_SCROLL_INTERVAL = 4000L;

    private ViewPager mViewPager;
    private BannerViewIndicator mIndicator;
    /**
     * Real item count set by resetCurrentPosition. It is 0 until then, which keeps both the scroll
     * task and the indicator update idle.
     */
    private int mCount;
    private boolean mAutoScroll;

    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself when auto scroll is off or there is only one item.
            // Otherwise each run reposts itself.
            if (mAutoScroll && mCount > 1 && mViewPager != null) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                postDelayed(this, AUTO_SCROLL_INTERVAL);
            }
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findParts();
    }

    /**
     * Can be called repeatedly: it runs from onFinishInflate and again before setAdapter and
     * resetCurrentPosition, so a banner built in code also gets a pager. The page listener is
     * added only when the pager is first found or created.
     */
    private void findParts() {
        if (mViewPager == null) {
            mViewPager = find(this, ViewPager.class);
            if (mViewPager == null) {
                mViewPager = new ViewPager(getContext());
                addView(mViewPager, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (mIndicator != null && mCount > 0) {
                        // Looping page positions are huge, so they are folded to an item index.
                        // For example, page 1073741825 with 3 items is dot 2.
                        mIndicator.setCurrent(position % mCount);
                    }
                }
            });
        }
        if (mIndicator == null) {
            mIndicator = find(this, BannerViewIndicator.class);
        }
    }

    /**
     * Depth-first search that returns the view itself, or the first matching descendant in child
     * order, or null.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setAdapter(PagerAdapter adapter) {
        findParts();
        mViewPager.setAdapter(adapter);
    }

    /**
     * Back to the first item, far enough from 0 to scroll both ways.
     */
    public void resetCurrentPosition(int count) {
        findParts();
        mCount = count;
        // Integer.MAX_VALUE / 2 is rounded down to a multiple of count, so the start maps to item
        // 0 and leaves about a billion pages each way. For example, count 5 gives 1073741823 - 3 =
        // 1073741820.
        int start = count > 1 ? (Integer.MAX_VALUE / 2) - (Integer.MAX_VALUE / 2) % count : 0;
        mViewPager.setCurrentItem(start, false);
        if (mIndicator != null) {
            mIndicator.setCurrent(0);
        }
    }

    public void startAutoScroll() {
        // Clears any pending task first, so repeated calls never leave two tasks posted.
        stopAutoScroll();
        mAutoScroll = true;
        postDelayed(mScrollTask, AUTO_SCROLL_INTERVAL);
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        removeCallbacks(mScrollTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A finger down pauses the scroll without clearing mAutoScroll, so lifting the finger
            // restarts a full 4 s wait.
            removeCallbacks(mScrollTask);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mAutoScroll) {
            removeCallbacks(mScrollTask);
            postDelayed(mScrollTask, AUTO_SCROLL_INTERVAL);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The task stays cancelled while the view is detached. onAttachedToWindow reposts it if
        // auto scroll is still on.
        removeCallbacks(mScrollTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoScroll) {
            removeCallbacks(mScrollTask);
            postDelayed(mScrollTask, AUTO_SCROLL_INTERVAL);
        }
    }
}
