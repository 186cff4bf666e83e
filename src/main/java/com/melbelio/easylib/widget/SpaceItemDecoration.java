package com.melbelio.easylib.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Space around RecyclerView items. The side mask picks the sides that get space (1 top, 2 left,
 * 4 right, 8 bottom); the provider gives the size of each of them per item. A colour with a
 * non-zero alpha fills the spaces.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    public static final int SIDE_TOP = 1;
    public static final int SIDE_LEFT = 2;
    public static final int SIDE_RIGHT = 4;
    public static final int SIDE_BOTTOM = 8;

    public interface ItemDecorationProvider {
        /**
         * @param side     one side of the mask (1 top, 2 left, 4 right, 8 bottom)
         * @param position the item's adapter position
         * @param index    the item's column (span index) in a grid, its position otherwise
         * @return the space in pixels
         */
        int itemDecorationSize(int side, int position, int index);
    }

    private final int mSideMask;
    private final ItemDecorationProvider mProvider;
    private final Paint mPaint;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;

    public SpaceItemDecoration(int color, int sideMask, ItemDecorationProvider provider) {
        mSideMask = sideMask;
        mProvider = provider;
        if ((color >>> 24) != 0) {
            mPaint = new Paint();
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.FILL);
        } else {
            mPaint = null;
        }
    }

    /**
     * Evenly spread columns of a fixed width in a grid of cells of cellWidth: neighbouring
     * columns are horizontalSpacing apart with no space at the outer edges, and each row gets
     * verticalSpacing below it.
     */
    public static SpaceItemDecoration createGridLayoutDecoration(int color, int spanCount,
                                                                 int horizontalSpacing, int verticalSpacing,
                                                                 int columnWidth, int cellWidth) {
        return new SpaceItemDecoration(color, SIDE_LEFT | SIDE_RIGHT | SIDE_BOTTOM, (side, position, index) -> {
            int column = index % spanCount;
            int left = column * (columnWidth + horizontalSpacing - cellWidth);
            switch (side) {
                case SIDE_LEFT:
                    return left;
                case SIDE_RIGHT:
                    return cellWidth - columnWidth - left;
                case SIDE_BOTTOM:
                    return verticalSpacing;
                default:
                    return 0;
            }
        });
    }

    /**
     * Insets the filled spaces: top and bottom spaces by left/right, left and right spaces by
     * top/bottom. The offsets themselves stay as the provider gives them.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int index = getIndex(view, position);
        outRect.set(
                sizeOf(SIDE_LEFT, position, index),
                sizeOf(SIDE_TOP, position, index),
                sizeOf(SIDE_RIGHT, position, index),
                sizeOf(SIDE_BOTTOM, position, index));
    }

    private int sizeOf(int side, int position, int index) {
        if ((mSideMask & side) == 0 || mProvider == null) {
            return 0;
        }
        return mProvider.itemDecorationSize(side, position, index);
    }

    private static int getIndex(View view, int position) {
        Object lp = view.getLayoutParams();
        if (lp instanceof GridLayoutManager.LayoutParams) {
            return ((GridLayoutManager.LayoutParams) lp).getSpanIndex();
        }
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            return ((StaggeredGridLayoutManager.LayoutParams) lp).getSpanIndex();
        }
        return position;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mPaint == null) {
            return;
        }
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int left = child.getLeft();
            int top = child.getTop();
            int right = child.getRight();
            int bottom = child.getBottom();
            int leftSpace = lm.getLeftDecorationWidth(child);
            int topSpace = lm.getTopDecorationHeight(child);
            int rightSpace = lm.getRightDecorationWidth(child);
            int bottomSpace = lm.getBottomDecorationHeight(child);
            if (leftSpace > 0) {
                c.drawRect(left - leftSpace, top - topSpace + mPaddingTop, left, bottom + bottomSpace - mPaddingBottom, mPaint);
            }
            if (rightSpace > 0) {
                c.drawRect(right, top - topSpace + mPaddingTop, right + rightSpace, bottom + bottomSpace - mPaddingBottom, mPaint);
            }
            if (topSpace > 0) {
                c.drawRect(left + mPaddingLeft, top - topSpace, right - mPaddingRight, top, mPaint);
            }
            if (bottomSpace > 0) {
                c.drawRect(left + mPaddingLeft, bottom, right - mPaddingRight, bottom + bottomSpace, mPaint);
            }
        }
    }
}
