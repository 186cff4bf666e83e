/*
 * Holds its own copy of the banner's items and lets subclasses build and fill each page view
 * through createNewView and convert. It then attaches a click listener that reports the real item
 * index and its data. For two or more items getCount reports Integer.MAX_VALUE so the pager can
 * scroll without end, and every page position is folded back to an item with the modulo.
 */
package com.draratro.android.widget.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of a {@link BannerView}: with more than one item the pages repeat without end, a
 * page position maps to item {@code position % size}.
 */
public abstract class BannerBaseAdapter<T> extends PagerAdapter {

    public interface OnPageClickListener<T> {
        void onPageClick(int position, T data);
    }

    protected Context mContext;
    private final List<T> mData = new ArrayList<>();
    private OnPageClickListener<T> mOnPageClickListener;

    public BannerBaseAdapter(Context context) {
        mContext = context;
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * show. Null empties the banner.
     */
    public void setData(List<T> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setOnPageClickListener(OnPageClickListener<T> listener) {
        mOnPageClickListener = listener;
    }

    protected abstract View createNewView(int position, ViewGroup parent);

    protected abstract void convert(View rootView, T data, int position);

    @Override
    public int getCount() {
        int size = mData.size();
        // One item gives 1 and no items give 0, so only banners with several items loop. For
        // example, 3 items report 2147483647 pages.
        return size > 1 ? Integer.MAX_VALUE : size;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Only reached when getCount is above 0, so the size is at least 1 here. For example, page
        // 1073741823 with 3 items is item 0.
        final int realPosition = position % mData.size();
        final T data = mData.get(realPosition);
        View view = createNewView(realPosition, container);
        convert(view, data, realPosition);
        view.setOnClickListener(v -> {
            if (mOnPageClickListener != null) {
                mOnPageClickListener.onPageClick(realPosition, data);
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager drop and recreate every page after notifyDataSetChanged,
        // so new data also reaches the pages already on screen.
        return POSITION_NONE;
    }
}
