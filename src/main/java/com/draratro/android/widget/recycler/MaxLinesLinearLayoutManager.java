/*
 * Places adapter items in wrapping rows with fixed horizontal and vertical gaps. It stops at the
 * first item that would open row maxLines + 1. Each layout pass scraps every view and places items
 * again from position 0. Auto-measure lets RecyclerView size itself from the laid-out children.
 */
package com.draratro.android.widget.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Places items left to right in rows (like {@link AutoLineFeedLayoutManager}) but shows at most
 * maxLines rows; items that would start a further row are not shown. Does not scroll.
 */
public class MaxLinesLinearLayoutManager extends RecyclerView.LayoutManager {
    private final int mMaxLines;
    private final int mHorizontalSpace;
    private final int mVerticalSpace;

    public MaxLinesLinearLayoutManager(RecyclerView recyclerView, int maxLines, int horizontalSpace, int verticalSpace) {
        mMaxLines = maxLines;
        mHorizontalSpace = horizontalSpace;
        mVerticalSpace = verticalSpace;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Scrapping first lets getViewForPosition hand back the same views for reuse.
        detachAndScrapAttachedViews(recycler);
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineHeight = 0;
        // Rows are counted from 1. The first item never passes the wrap test, so the first row
        // shows even when maxLines is below 1.
        int line = 1;
        for (int i = 0; i < getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            // left already includes the gap after the previous item. For example, with available
            // width 300, no padding, items 100 wide and a gap of 10, left is 220 after two items.
            // The third item gives 220 + 100 = 320 > 300, so it wraps.
            if (left > getPaddingLeft() && left - getPaddingLeft() + width > availableWidth) {
                line++;
                // With maxLines 2, the item that would start row 3 is recycled without being
                // added. The loop then ends, so no later item shows, however narrow.
                if (line > mMaxLines) {
                    recycler.recycleView(view);
                    break;
                }
                left = getPaddingLeft();
                // The next row starts below the tallest item of this row plus the vertical gap.
                top += lineHeight + mVerticalSpace;
                lineHeight = 0;
            }
            addView(view);
            layoutDecorated(view, left, top, left + width, top + height);
            left += width + mHorizontalSpace;
            lineHeight = Math.max(lineHeight, height);
        }
    }
}
