package com.gallavik.pin.widget.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal gallery: one page at a time snaps to the centre, the neighbours may peek in from
 * both sides and shrink by the anim factor the farther they are from the centre.
 * Set it up with the fluent init* calls, then {@link #setUp()}:
 * <pre>
 *   gallery.initFlingSpeed(9000).initPageParams(0, 24).setAnimFactor(0.1f).initPosition(0).setUp();
 * </pre>
 */
public class GalleryRecyclerView extends RecyclerView {

    private int mFlingSpeed = 9000;
    // px
    private int mPageMargin;
    private int mLeftPageVisibleWidth;
    private float mAnimFactor = 0.1f;
    private int mInitPosition;
    private boolean mSmoothScroll = true;
    private boolean mSetUp;
    private int mScrolledPosition;

    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private OnItemClickListener mOnItemClickListener;
    private GestureDetector mGestureDetector;

    public GalleryRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public GalleryRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Highest fling velocity (px/s) a swipe may reach.
     */
    public GalleryRecyclerView initFlingSpeed(int speed) {
        mFlingSpeed = Math.abs(speed);
        return this;
    }

    /**
     * @param pageMargin           gap between two pages, dp
     * @param leftPageVisibleWidth how much of each neighbour page shows beside the current one, dp
     */
    public GalleryRecyclerView initPageParams(int pageMargin, int leftPageVisibleWidth) {
        float density = getResources().getDisplayMetrics().density;
        mPageMargin = (int) (pageMargin * density + 0.5f);
        mLeftPageVisibleWidth = (int) (leftPageVisibleWidth * density + 0.5f);
        return this;
    }

    /**
     * A page one full step away from the centre is drawn at (1 - factor) of its size.
     */
    public GalleryRecyclerView setAnimFactor(float factor) {
        mAnimFactor = factor;
        return this;
    }

    /**
     * The page to show first. After setUp the gallery moves there right away.
     */
    public GalleryRecyclerView initPosition(int position) {
        mInitPosition = Math.max(0, position);
        mScrolledPosition = mInitPosition;
        if (mSetUp) {
            moveToInitPosition();
        }
        return this;
    }

    /**
     * Whether moving to the initial page scrolls smoothly (true) or jumps.
     */
    public GalleryRecyclerView initSmoothScroll(boolean smoothScroll) {
        mSmoothScroll = smoothScroll;
        return this;
    }

    public void setUp() {
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        }
        if (!mSetUp) {
            mSetUp = true;
            // The padding keeps the neighbours visible: every page gets half a margin on each
            // side, so the first and the last page also sit in the centre.
            int sidePadding = mLeftPageVisibleWidth + mPageMargin / 2;
            setPadding(sidePadding, getPaddingTop(), sidePadding, getPaddingBottom());
            setClipToPadding(false);
            addItemDecoration(new PageDecoration());
            mSnapHelper.attachToRecyclerView(this);
            addOnItemTouchListener(new ItemClickTouchListener());
        }
        moveToInitPosition();
    }

    private void moveToInitPosition() {
        final int position = mInitPosition;
        post(() -> {
            Adapter adapter = getAdapter();
            if (adapter == null || position >= adapter.getItemCount()) {
                return;
            }
            if (mSmoothScroll) {
                smoothScrollToPosition(position);
            } else {
                LayoutManager lm = getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    // Start edge on the padding = page in the centre.
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
                } else {
                    scrollToPosition(position);
                }
            }
            mScrolledPosition = position;
        });
    }

    /**
     * The page that sits in the centre (the initial one until the gallery has been laid out).
     */
    public int getScrolledPosition() {
        return mScrolledPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        velocityX = clamp(velocityX);
        velocityY = clamp(velocityY);
        return super.fling(velocityX, velocityY);
    }

    private int clamp(int velocity) {
        if (velocity > mFlingSpeed) {
            return mFlingSpeed;
        }
        if (velocity < -mFlingSpeed) {
            return -mFlingSpeed;
        }
        return velocity;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        updatePages();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mSetUp) {
            updatePages();
        }
    }

    /**
     * Finds the centre page and scales the pages by their distance from the centre.
     */
    private void updatePages() {
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        float center = getWidth() / 2f;
        float step = getPageWidth() + mPageMargin;
        float nearest = Float.MAX_VALUE;
        int nearestPosition = NO_POSITION;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            float childCenter = (child.getLeft() + child.getRight()) / 2f;
            float distance = Math.abs(childCenter - center);
            if (distance < nearest) {
                int position = getChildAdapterPosition(child);
                if (position != NO_POSITION) {
                    nearest = distance;
                    nearestPosition = position;
                }
            }
            float fraction = step > 0 ? Math.min(1f, distance / step) : 0f;
            float scale = 1f - mAnimFactor * fraction;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        if (nearestPosition != NO_POSITION) {
            mScrolledPosition = nearestPosition;
        }
    }

    private int getPageWidth() {
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        return Math.max(0, width - 2 * (mLeftPageVisibleWidth + mPageMargin));
    }

    /**
     * Every page is as wide as the gallery minus the visible neighbours, with half a margin on
     * each side.
     */
    private class PageDecoration extends ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                   @NonNull State state) {
            int pageWidth = getPageWidth();
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Set before the page is measured, so no extra layout pass is asked for.
            if (pageWidth > 0 && lp.width != pageWidth) {
                lp.width = pageWidth;
            }
            int half = mPageMargin / 2;
            outRect.set(half, 0, mPageMargin - half, 0);
        }
    }

    private class ItemClickTouchListener extends SimpleOnItemTouchListener {
        ItemClickTouchListener() {
            mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (mOnItemClickListener == null) {
                        return false;
                    }
                    View child = findChildViewUnder(e.getX(), e.getY());
                    if (child == null) {
                        return false;
                    }
                    int position = getChildAdapterPosition(child);
                    if (position == NO_POSITION) {
                        return false;
                    }
                    mOnItemClickListener.onItemClick(child, position);
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // Only watches the taps; scrolling and the pages' own clicks go on as usual.
            mGestureDetector.onTouchEvent(e);
            return false;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
