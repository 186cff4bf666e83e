package com.weltezo.android.shuoshuo;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.SpUtils;
import com.draratro.android.app.AppContext;
import com.melbelio.easylib.manager.ActivityManager;

/**
 * "上滑查看更多" guide of the detail pager (DetailListFragment). It shows over the top activity
 * while the pager is idle and the guide is enabled, and only until the user has slid once: the
 * first drag dismisses it for good.
 */
public class SlideGuideManager {
    private static final String SP_SLIDE_GUIDE_SHOWN = "slide_guide_shown";

    private boolean mGuideEnabled;
    private boolean mActive;
    private View mGuideView;

    private SlideGuideManager() {
    }

    public static SlideGuideManager getInstance() {
        return InstanceHolder.instance;
    }

    public void setGuideEnabled(boolean enabled) {
        mGuideEnabled = enabled;
        if (!enabled) {
            hideGuide();
        }
    }

    /**
     * Active while the pager page is shown and not dragged; the guide is only visible then.
     */
    public void setActive(boolean active) {
        mActive = active;
        if (active) {
            showGuideIfNeeded();
        } else {
            hideGuide();
        }
    }

    /**
     * The user has slid: the guide goes away and does not come back.
     */
    public void dismissGuide() {
        if (mGuideView != null) {
            SpUtils.putBoolean(AppContext.getContext(), SP_SLIDE_GUIDE_SHOWN, true);
        }
        hideGuide();
    }

    private void showGuideIfNeeded() {
        if (!mGuideEnabled || !mActive || mGuideView != null
                || SpUtils.getBoolean(AppContext.getContext(), SP_SLIDE_GUIDE_SHOWN, false)) {
            return;
        }
        Activity activity = ActivityManager.getInstance().getTopActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        TextView guide = new TextView(activity);
        guide.setText("上滑查看更多");
        guide.setTextColor(Color.WHITE);
        guide.setTextSize(14);
        int padH = DensityUtil.dp(16);
        int padV = DensityUtil.dp(8);
        guide.setPadding(padH, padV, padH, padV);
        guide.setBackground(DrawableUtils.createSolidDrawable(0x99000000, DensityUtil.dp(18)));
        guide.setOnClickListener(v -> dismissGuide());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = DensityUtil.dp(96);
        content.addView(guide, lp);
        mGuideView = guide;
    }

    private void hideGuide() {
        if (mGuideView != null) {
            ViewGroup parent = (ViewGroup) mGuideView.getParent();
            if (parent != null) {
                parent.removeView(mGuideView);
            }
            mGuideView = null;
        }
    }

    private static class InstanceHolder {
        private static final SlideGuideManager instance = new SlideGuideManager();
    }
}
