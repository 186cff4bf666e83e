package com.draratro.android.slidelist;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

/**
 * SmartRefreshLayout of a detail page inside the detail pager. Nested scrolling stays on so the
 * page list scrolls with the layout, and a {@link RefreshPullListener} hears when the user pulls
 * the header or the footer out and lets it go.
 */
public class NestedSmartRefreshLayout extends SmartRefreshLayout {

    public interface RefreshPullListener {
        /**
         * @param header true for the header (pulled down), false for the footer (pulled up)
         */
        void onPullStart(boolean header);

        void onPullReleased(boolean header);
    }

    private RefreshPullListener mRefreshPullListener;

    public NestedSmartRefreshLayout(Context context) {
        this(context, null);
    }

    public NestedSmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    public void setRefreshPullListener(RefreshPullListener refreshPullListener) {
        mRefreshPullListener = refreshPullListener;
    }

    @Override
    protected void notifyStateChanged(RefreshState state) {
        RefreshState old = mState;
        super.notifyStateChanged(state);
        if (mRefreshPullListener == null || old == state) {
            return;
        }
        if (state == RefreshState.PullDownToRefresh || state == RefreshState.PullUpToLoad) {
            if (old == RefreshState.None) {
                mRefreshPullListener.onPullStart(state == RefreshState.PullDownToRefresh);
            }
        } else if (state == RefreshState.PullDownCanceled || state == RefreshState.RefreshReleased) {
            mRefreshPullListener.onPullReleased(true);
        } else if (state == RefreshState.PullUpCanceled || state == RefreshState.LoadReleased) {
            mRefreshPullListener.onPullReleased(false);
        }
    }
}
