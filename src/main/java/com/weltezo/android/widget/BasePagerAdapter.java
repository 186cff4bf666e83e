/*
 * Backs a ViewPager with a list. For each position a subclass creates the page view and fills it
 * with that item. The view is added to the container, used as the page key, and removed when the
 * pager drops the page. Views are not reused across positions.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * PagerAdapter over a list: each page is made by bindView and filled by bindData.
 */
public abstract class BasePagerAdapter<T> extends PagerAdapter {
    protected final Context mContext;
    protected final LayoutInflater mLayoutInflater;
    protected final List<T> mData;

    public BasePagerAdapter(Context context, List<T> data) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0. A non-null list is kept, not
        // copied.
        mData = data != null ? data : new ArrayList<>();
    }

    protected abstract View bindView(@NonNull ViewGroup parent, int position);

    protected abstract void bindData(View convertView, T data, int position);

    @Override
    public int getCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = bindView(container, position);
        bindData(view, mData.get(position), position);
        container.addView(view);
        // The view itself is the page object, so isViewFromObject compares identities and
        // destroyItem casts it back to View.
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
