/*
 * Shows a moment as a sheet over a dimmed background. Once the layout is measured, the content
 * slides up from the bottom, and the background fades in to a translucent black over the same 300
 * ms. Dragging the VerticalDragLayout down fades that background. A drag that finishes at status 1
 * hides the layout and finishes the activity, and both back press and the indicator tap start that
 * slide-down. The drag layout takes touches only while the list is scrolled to its top, and the
 * indicator shows an arrow or a line to match.
 */
package com.draratro.android.article.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.SlideIndicateView;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.viewmodel.MomentViewModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.widget.VerticalDragLayout;
import com.gallavik.pin.R;

@PageName("post_detail")
public class MomentActivity extends BaseArticleDetailActivity<MomentViewModel> {

    /**
     * Duration in milliseconds for both the slide-up and the background fade-in.
     */
    private static final int DEFAULT_DURATION = 300;

    private ValueAnimator mBgAlphaAnimator;
    private ObjectAnimator mSlideUpAnimator;

    private VerticalDragLayout mScrollLayout;
    private SlideIndicateView mSlideIndicateView;

    private View mRootContainer;
    private View mTopRootContainer;

    @Override
    protected void setupArticleWebView(long articleId) {
        super.setupArticleWebView(articleId);
        mArticleWebView.setAudioListener(vm());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The swipe-back gesture is turned off, because closing goes through the drag layout
        // instead.
        ParallaxBackHelper.disableParallaxBack(this);

        mScrollLayout = findViewById(R.id.drag_layout);
        mScrollLayout.setScrollListener(mScrollListener);

        mSlideIndicateView = findViewById(R.id.slide_indicate_view);
        mSlideIndicateView.setVisibility(View.VISIBLE);
        // The tap only slides the sheet down; the activity finishes later, in onScrollFinish with
        // status 1.
        ViewUtils.setThrottledClickListener(mSlideIndicateView, view -> mScrollLayout.slideDown());

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(-1) is true when the list is not at its top, so the
                // indicator is an arrow while scrolled and a line at the top.
                if (mRecyclerView.canScrollVertically(-1)) {
                    mSlideIndicateView.changeToArrow();
                } else {
                    mSlideIndicateView.changeToLine();
                }
            }
        });

        mRootContainer = findViewById(R.id.root_container);
        mRootContainer.setBackgroundColor(Color.WHITE);

        // slide the content up from the bottom once the layout has been measured
        ViewUtils.addOneShotGlobalLayoutListener(mScrollLayout, () -> {
            // The root's measured height is the starting offset, so the sheet starts just off
            // screen; e.g. a height of 1800 animates translationY from 1800 to 0 over 300 ms.
            int height = mRootContainer.getMeasuredHeight();
            mSlideUpAnimator = ObjectAnimator
                    .ofFloat(mScrollLayout, View.TRANSLATION_Y, height, 0)
                    .setDuration(DEFAULT_DURATION);
            mSlideUpAnimator.start();
        });
    }

    @Override
    protected void onErrorViewShown(View view) {
        if (ArticleWebViewManager.getInstance().isNotFound(getIntent().getLongExtra("extra_article_id", 0))) {
            StateViewFinder.findErrorImageView(view).setImageResource(R.drawable.user_article_list_empty);
            StateViewFinder.findErrorTextView(view).setText("瞬间已被删除");
            StateViewFinder.findErrorButton(view).setVisibility(View.GONE);
        } else {
            StateViewFinder.findErrorTextView(view).setText("加载失败");
            StateViewFinder.findErrorButton(view).setText("重试");
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_moment_container;
    }

    /**
     * Moments have no header view.
     */
    @Override
    protected void initHeaderView() {
        //do nothing
    }

    @Override
    protected void setLightBackground() {
        // The background is set on the window's content view, and that view is what
        // mScrollListener later fades while dragging.
        mTopRootContainer = findViewById(android.R.id.content);
        if (mTopRootContainer != null) {
            mTopRootContainer.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.constant_black40));
            mBgAlphaAnimator = ValueAnimator.ofInt(0, 255).setDuration(DEFAULT_DURATION);
            mBgAlphaAnimator.addUpdateListener((animator) ->
                    mTopRootContainer.getBackground().setAlpha((int) animator.getAnimatedValue()));
            mBgAlphaAnimator.start();
        }
    }

    @Override
    protected void setWebViewBackground() {
        // Transparent, so the dimmed background behind the web view shows through.
        mArticleWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected int contentType() {
        return ArticleWebViewManager.ContentType.MOMENT;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly; finishing happens when the slide-down ends
        // in onScrollFinish.
        mScrollLayout.slideDown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either animator may still be null, for example if the layout callback never ran or the
        // content view was missing.
        if (mBgAlphaAnimator != null) {
            mBgAlphaAnimator.cancel();
        }
        if (mSlideUpAnimator != null) {
            mSlideUpAnimator.cancel();
        }
    }

    @Override
    protected String getBanDialogMessage() {
        return "屏蔽瞬间？";
    }

    private VerticalDragLayout.ScrollListener mScrollListener =
            new VerticalDragLayout.ScrollListener() {
                @Override
                public void onScrollChange(float percent) {
                    try {
                        // mTopRootContainer is set only in setLightBackground, so drag updates
                        // before that are ignored.
                        if (mTopRootContainer == null) return;
                        Drawable drawable = mTopRootContainer.getBackground();
                        if (drawable == null) return;
                        // The fade is quadratic in the drag percent: 0 gives 255, 0.5 gives (int)
                        // 63.75 = 63, and 1 gives 0.
                        int alpha = (int) (255 * Math.pow(1 - percent, 2));
                        drawable.setAlpha(alpha);
                    } catch (Throwable ignore) {
                    }
                }

                @Override
                public void onScrollFinish(int currentStatus) {
                    // Status 1 hides the layout and closes the activity, status 0 keeps it shown,
                    // and any other value changes nothing.
                    if (currentStatus == 1) {
                        mScrollLayout.setVisibility(View.GONE);
                        finish();
                    } else if (currentStatus == 0) {
                        mScrollLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean shouldIntercept() {
                    // The drag layout takes the touch only when the list exists and cannot scroll
                    // further up, so scrolling inside the list still works.
                    return mRecyclerView != null && !mRecyclerView.canScrollVertically(-1);
                }
            };

}
