/*
 * Places RecyclerView items left to right, starts a new row when the next item would pass the
 * available width, keeps fixed gaps between items and rows, and scrolls only vertically.
 * onLayoutChildren lays out every item on each pass and records the content height.
 * scrollVerticallyBy uses that height and mOffset to clamp scrolling, and the stored offset is
 * applied again after each relayout.
 */
package com.draratro.android.widget.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class AutoLineFeedLayoutManager extends RecyclerView.LayoutManager {

    /**
     * 内容总高度
     */
    private int mContentHeight;
    /**
     * 竖直offset
     */
    private int mOffset;
    /**
     * Gap added before each item after the first one in a row.
     */
    private int mHorizontalDividerWidth;
    /**
     * Gap added between rows.
     */
    private int mVerticalDividerHeight;
    /**
     * Only its measured height is used, as the visible viewport height.
     */
    private RecyclerView mRecyclerView;

    public AutoLineFeedLayoutManager(RecyclerView recyclerView, int puddingWidth, int puddingHeight) {
        mRecyclerView = recyclerView;
        mHorizontalDividerWidth = puddingWidth;
        mVerticalDividerHeight = puddingHeight;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // All views are scrapped and every item is laid out again, so each layout pass costs time
        // in proportion to the item count.
        detachAndScrapAttachedViews(recycler);
        mContentHeight = 0;
        int availableWidth = getWidth() - getPaddingStart() - getPaddingEnd();
        boolean firstItem = true;
        int lineWidth = 0;
        int lineHeight = 0;
        int top = getPaddingTop();
        for (int i = 0; i < getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            if (!firstItem) width += mHorizontalDividerWidth;
            lineWidth += width;
            // Example with 300 px free, a 10 px gap and three 100 px items: the first fills
            // 0..100, the second makes lineWidth 210 and fills 110..210, and the third makes it
            // 320 > 300, so it wraps to 0..100 on the next row.
            if (lineWidth <= availableWidth) {
                if (firstItem) {
                    layoutDecorated(view, getPaddingLeft() + lineWidth - width, top, getPaddingLeft() + lineWidth,
                            top + height);
                } else {
                    // Skip the divider in front of the item
                    layoutDecorated(view, getPaddingLeft() + lineWidth - (width - mHorizontalDividerWidth), top,
                            getPaddingLeft() + lineWidth, top + height);
                }
                lineHeight = Math.max(lineHeight, height);
                mContentHeight = Math.max(mContentHeight, top + height);
            } else {
                // Wrap to a new line
                lineWidth = width - mHorizontalDividerWidth;
                // lineHeight is 0 here only when nothing has been placed yet, which happens when
                // the very first item is already wider than the available width; its own height
                // then serves as the row height.
                if (lineHeight == 0) {
                    lineHeight = height;
                }
                top = top + lineHeight + mVerticalDividerHeight;
                int bottom = top + height;
                layoutDecorated(view, getPaddingLeft(), top, getPaddingLeft() + lineWidth, bottom);
                // Content height is the lowest item bottom laid out so far.
                mContentHeight = Math.max(mContentHeight, bottom);
                lineHeight = height;
            }
            firstItem = false;
        }
        // Clamps the kept offset to 0..(content height − viewport), so content that shrank leaves
        // no blank space. Children were placed unscrolled, so they are shifted up by the offset.
        mOffset = Math.max(0, Math.min(mOffset, mContentHeight - mRecyclerView.getMeasuredHeight()));
        if (mOffset > 0) {
            offsetChildrenVertical(-mOffset);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * 手指向上滑动，dy为正，手指向下滑动，dy为负
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int recyclerViewHeight = mRecyclerView.getMeasuredHeight();
        // Content that fits the viewport does not scroll.
        if(mContentHeight - recyclerViewHeight <= 0) return 0;
        // Example: content 1500, viewport 1000, offset 450, dy 100 gives 550, which is clamped to
        // 500. Children move up 50, and 50 is returned, so RecyclerView knows only part of dy was
        // used.
        int realOffset = mOffset + dy;
        if (realOffset < 0) {
            realOffset = 0;
        } else if (realOffset > mContentHeight - recyclerViewHeight) {
            realOffset = mContentHeight - recyclerViewHeight;
        }
        int scrolledY = realOffset - mOffset;
        offsetChildrenVertical(-scrolledY);
        mOffset = realOffset;
        return scrolledY;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Reports all of dx as used but moves no children; canScrollHorizontally returns false.
        return dx;
    }
}
