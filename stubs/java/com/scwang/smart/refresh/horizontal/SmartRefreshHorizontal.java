// Stand-in for SmartRefreshHorizontal (refresh-layout-horizontal has no 3.0.0-alpha artifact on a
// registry this build uses), built on the served SmartRefreshLayout 3.0.0-alpha kernel: the layout is
// turned a quarter left, so the kernel's pull-down becomes a pull from the left (refresh) and its
// pull-up a pull from the right (load more), and the content is turned back so it shows upright.
// The scroll boundaries are read horizontally from the content.
package com.scwang.smart.refresh.horizontal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.ScrollBoundaryDecider;

public class SmartRefreshHorizontal extends SmartRefreshLayout {

    public SmartRefreshHorizontal(Context context) {
        this(context, null);
    }

    public SmartRefreshHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrollBoundaryDecider(new ScrollBoundaryDecider() {
            @Override
            public boolean canRefresh(View content) {
                return !content.canScrollHorizontally(-1);
            }

            @Override
            public boolean canLoadMore(View content) {
                return !content.canScrollHorizontally(1);
            }
        });
    }

    /**
     * Measured with width and height swapped: after the quarter turn the layout covers the slot
     * its parent gave it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        View content = getContentView();
        if (content != null) {
            // The content is turned back, so it is measured in the parent's orientation.
            int width = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            int height = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            content.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View content = getContentView();
        if (content != null) {
            // Centred in the layout, then turned a quarter right around its centre to fill it.
            int left = getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - content.getMeasuredWidth()) / 2;
            int top = getPaddingTop() + (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - content.getMeasuredHeight()) / 2;
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
            content.setRotation(90);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame is h wide and w tall inside a w-by-h slot: centre it on the slot, then turn it.
        setPivotX(w / 2f);
        setPivotY(h / 2f);
        setTranslationX((h - w) / 2f);
        setTranslationY((w - h) / 2f);
        setRotation(-90);
    }

    private View getContentView() {
        return mRefreshContent == null ? null : mRefreshContent.getView();
    }
}
