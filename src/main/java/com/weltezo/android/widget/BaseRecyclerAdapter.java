package com.weltezo.android.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of data; subclasses create and bind the holders.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClickListener(View view, int position, T data);
    }

    protected final Context mContext;
    protected List<T> mDatas = new ArrayList<>();
    protected OnItemClickListener<T> mDataOnItemClickListener;

    public BaseRecyclerAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the list it is handed, not a copy: items the caller adds to it later show too
     * (MenuDialog hands its list over before its items are added).
     */
    public void setDatas(List<T> datas) {
        mDatas = datas != null ? datas : new ArrayList<>();
        notifyDataSetChanged();
    }

    public T getPosData(int position) {
        return position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mDataOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
