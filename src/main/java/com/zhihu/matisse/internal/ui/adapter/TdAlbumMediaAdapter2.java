/*
 * Turns a media cursor into an in-memory list of items and renders each entry as either a capture
 * tile or a MediaGrid cell, keeping only rows whose data path names an existing file. swapCursor
 * rebuilds mItemList, and addSampleItemList puts sample items in front of it. Item count, view
 * types and binding all read that list by position. Each bind reads the shared
 * SelectedItemCollection to set the cell's check state, and refreshSelection reapplies that state
 * to the visible cells in place. Thumbnail clicks are checked before they reach the registered
 * OnMediaClickListener, and capture clicks go to the hosting Context when it implements
 * TdAlbumMediaAdapter.OnPhotoCapture.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.a.c;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.widget.CheckView;
import com.zhihu.matisse.internal.ui.widget.MediaGrid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TdAlbumMediaAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MediaGrid.OnMediaGridClickListener {

    private static final String TAG = "TdAlbumMediaAdapter2";
    private static final int VIEW_TYPE_CAPTURE = 1;
    private static final int VIEW_TYPE_MEDIA = 2;

    private final Drawable mPlaceholder;
    private SelectionSpec mSelectionSpec;
    private final SelectedItemCollection mSelectedCollection;

    private RecyclerView mRecyclerView;
    /**
     * Thumbnail edge in pixels. A value of 0 means it is not computed yet, and getImageResize
     * fills it on the first media bind.
     */
    private int mImageResize;

    private TdAlbumMediaAdapter.CheckStateListener mCheckStateListener;
    private TdAlbumMediaAdapter.OnMediaClickListener mOnMediaClickListener;

    /**
     * Backing list for every position the adapter reports. It is created in the constructor and
     * afterwards only cleared or added to, never replaced.
     */
    private List<Item> mItemList;
    /**
     * Kept only so swapCursor can ignore a repeat of the same cursor.
     */
    private Cursor mCursor;
    private static final int SAMPLE_SIZE = 3;

    /**
     * Holds the caller's list from the last non-empty addSampleItemList call, and stays null until
     * then.
     */
    private List<Item> mSampleItemList;

    public TdAlbumMediaAdapter2(Context context, SelectedItemCollection selectedCollection, RecyclerView recyclerView) {
        this.mSelectionSpec = SelectionSpec.a();
        mSelectedCollection = selectedCollection;
        // The placeholder is resolved once from the theme attribute, and the TypedArray is
        // recycled right after reading.
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.item_placeholder});
        mPlaceholder = ta.getDrawable(0);
        ta.recycle();
        // The RecyclerView is kept for its layout manager, which both getImageResize and
        // refreshSelection cast to GridLayoutManager.
        this.mRecyclerView = recyclerView;
        this.mItemList = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // getItemViewType only ever returns the two types handled here, so holder is never left
        // null.
        if (viewType == VIEW_TYPE_CAPTURE) {
            final View root = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.photo_capture_item, viewGroup, false);
            holder = new CaptureViewHolder(root);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The listener is attached once per created holder. If the host Context does
                    // not implement OnPhotoCapture, the click does nothing.
                    if (v.getContext() instanceof TdAlbumMediaAdapter.OnPhotoCapture) {
                        ((TdAlbumMediaAdapter.OnPhotoCapture) v.getContext()).capture();
                    }
                }
            });
        } else if (viewType == VIEW_TYPE_MEDIA) {
            View root = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.media_grid_item, viewGroup, false);
            holder = new MediaViewHolder(root);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CaptureViewHolder) {
            CaptureViewHolder captureViewHolder = (CaptureViewHolder) holder;
            // getCompoundDrawables returns four slots (left, top, right, bottom), and any of them
            // may be null. Null slots pass through unchanged.
            Drawable[] drawables = captureViewHolder.mHint.getCompoundDrawables();
            TypedArray ta = holder.itemView.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.capture_textColor});
            // Falls back to 0 when the theme does not define capture_textColor.
            int color = ta.getColor(0, 0);
            ta.recycle();
            for (int i = 0; i < drawables.length; i++) {
                Drawable drawable = drawables[i];
                if (drawable != null) {
                    // tint a mutated copy so the shared drawable state stays unchanged
                    Drawable.ConstantState state = drawable.getConstantState();
                    if (state != null) {
                        Drawable newDrawable = state.newDrawable().mutate();
                        newDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        // setCompoundDrawables does not assign bounds itself, so the copy takes
                        // the original's bounds; a fresh copy has empty bounds and would not be
                        // drawn.
                        newDrawable.setBounds(drawable.getBounds());
                        drawables[i] = newDrawable;
                    }
                }
            }
            captureViewHolder.mHint.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        } else if (holder instanceof MediaViewHolder) {
            MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
            Item item = mItemList.get(position);
            // The pre-bind info carries the cached thumbnail size, the placeholder,
            // mSelectionSpec.f and the holder itself. It is handed over before bindMedia(item).
            mediaViewHolder.mMediaGrid.preBindMedia(new MediaGrid.PreBindInfo(getImageResize(mediaViewHolder.mMediaGrid.getContext()),
                    mPlaceholder, mSelectionSpec.f, holder));
            mediaViewHolder.mMediaGrid.bindMedia(item);
            mediaViewHolder.mMediaGrid.setOnMediaGridClickListener(this);
            // The check view is hidden in this grid, yet setCheckStatus below still updates its
            // state.
            mediaViewHolder.mMediaGrid.setCheckVisibility(View.GONE);
            // Sample items show the grid's tag and real items hide it, which also clears a tag
            // left behind by a recycled holder.
            if (item.isSample) {
                mediaViewHolder.mMediaGrid.setTagVisibility(View.VISIBLE);
            } else {
                mediaViewHolder.mMediaGrid.setTagVisibility(View.GONE);
            }
            setCheckStatus(item, mediaViewHolder.mMediaGrid);
        }

    }


    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Sets the enabled and checked state from the shared selection. With mSelectionSpec.f true,
     * the grid shows mSelectedCollection.f(item) as a number: 2 gives an enabled check showing 2.
     * A value of 0 or less gives an enabled empty check, unless mSelectedCollection.e() is true;
     * then the check is disabled and set to Integer.MIN_VALUE. With mSelectionSpec.f false,
     * mSelectedCollection.c(item) chooses checked or unchecked under the same e() rule.
     */
    private void setCheckStatus(Item item, MediaGrid mediaGrid) {
        if (mSelectionSpec.f) {
            int checkedNum = mSelectedCollection.f(item);
            if (checkedNum > 0) {
                mediaGrid.setCheckEnabled(true);
                mediaGrid.setCheckedNum(checkedNum);
            } else {
                if (mSelectedCollection.e()) {
                    mediaGrid.setCheckEnabled(false);
                    mediaGrid.setCheckedNum(Integer.MIN_VALUE);
                } else {
                    mediaGrid.setCheckEnabled(true);
                    mediaGrid.setCheckedNum(checkedNum);
                }
            }
        } else {
            boolean selected = mSelectedCollection.c(item);
            if (selected) {
                mediaGrid.setCheckEnabled(true);
                mediaGrid.setChecked(true);
            } else if (mSelectedCollection.e()) {
                mediaGrid.setCheckEnabled(false);
                mediaGrid.setChecked(false);
            } else {
                mediaGrid.setCheckEnabled(true);
                mediaGrid.setChecked(false);
            }
        }
    }

    /**
     * Asks mSelectedCollection.d(item) for a cause and passes it to IncapableCause.handleCause.
     * Returns true only when the cause is null.
     */
    private boolean assertAddSelection(Context context, Item item) {
        IncapableCause cause = mSelectedCollection.d(item);
        IncapableCause.handleCause(context, cause);
        return cause == null;
    }

    /**
     * Each register call replaces the previous listener. The unregister methods set the field back
     * to null, and the click and update paths check for null before calling.
     */
    public void registerCheckStateListener(TdAlbumMediaAdapter.CheckStateListener listener) {
        mCheckStateListener = listener;
    }

    public void unregisterCheckStateListener() {
        mCheckStateListener = null;
    }

    public void registerOnMediaClickListener(TdAlbumMediaAdapter.OnMediaClickListener listener) {
        mOnMediaClickListener = listener;
    }

    public void unregisterOnMediaClickListener() {
        mOnMediaClickListener = null;
    }

    /**
     * Reapplies the check state to the laid-out cells without calling bindMedia again. Adapter
     * positions map directly to mItemList indexes, and the holder type test skips capture cells
     * and positions that have no holder.
     */
    public void refreshSelection() {
        GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // Both ends are NO_POSITION when no item is laid out, so there is nothing to refresh.
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return;
        }
        for (int i = first; i <= last; i++) {
            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
            if (holder instanceof MediaViewHolder) {
                MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
                setCheckStatus(mItemList.get(i), mediaViewHolder.mMediaGrid);
            }
        }
    }

    /**
     * Computed once and cached: the screen width minus the spacing between columns, divided by the
     * span count, then scaled by mSelectionSpec.o. For a 1080 px screen with 3 spans and 4 px
     * spacing: 1080 - 8 = 1072, 1072 / 3 = 357, and a factor of 0.5 gives 178. A result of 0 is
     * recomputed on the next call.
     */
    private int getImageResize(Context context) {
        if (mImageResize == 0) {
            RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
            int spanCount = ((GridLayoutManager) lm).getSpanCount();
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int availableWidth = screenWidth - context.getResources().getDimensionPixelSize(
                    R.dimen.media_grid_spacing) * (spanCount - 1);
            mImageResize = availableWidth / spanCount;
            mImageResize = (int) (mImageResize * mSelectionSpec.o);
        }
        return mImageResize;
    }

    /**
     * Rebuilds mItemList from the cursor, which also drops any sample items added earlier. Rows
     * are read with moveToNext from the cursor's current position. A row is kept only if its data
     * path is non-empty and the file exists.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        mItemList.clear();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                Item item = Item.valueOf(cursor);
                if (!TextUtils.isEmpty(item.data) && new File(item.data).exists()) {
                    mItemList.add(item);
                }
            }
            // Rewinds the cursor after the scan, although the adapter itself reads only mItemList.
            cursor.moveToFirst();
            this.mCursor = cursor;
            notifyDataSetChanged();
        } else { //光标被清空时，清空所有数据
            // A null cursor leaves the list cleared, so the refresh shows an empty grid.
            notifyDataSetChanged();
            this.mCursor = null;
        }

    }

    @Override
    public void onThumbnailClicked(ImageView thumbnail, Item item, RecyclerView.ViewHolder holder) {
        if (null != mOnMediaClickListener) {
            if (!(item.isSample)) {
                String realPath = c.a(holder.itemView.getContext(), item.uri);
                if (TextUtils.isEmpty(realPath)) {
                    Toast.makeText(holder.itemView.getContext(), "图片不存在或已删除", Toast.LENGTH_SHORT).show();
                    return;
                }

                File file = new File(realPath);
                if (!file.exists()) {
                    Toast.makeText(holder.itemView.getContext(), "图片不存在或已删除", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (item.uri == null || TextUtils.isEmpty(item.uri.toString())) {
                    Log.e(TAG, "-----item is sample, uri is null");
                    Toast.makeText(holder.itemView.getContext(), "图片正在加载中", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            mOnMediaClickListener.onMediaClick(null, item, holder.getAdapterPosition());
        }
    }

    @Override
    public void onCheckViewClicked(CheckView checkView, Item item, RecyclerView.ViewHolder holder) {
    }

    /**
     * Rebinds every cell, then notifies the check state listener if one is registered.
     */
    private void notifyCheckStateChanged() {
        notifyDataSetChanged();
        if (null != mCheckStateListener) {
            mCheckStateListener.onUpdate();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item itself, so a capture entry can sit at any position in the
        // list.
        Item item = mItemList.get(position);
        return item.isCapture() ? VIEW_TYPE_CAPTURE : VIEW_TYPE_MEDIA;
    }

    private static class CaptureViewHolder extends RecyclerView.ViewHolder {
        private TextView mHint;

        CaptureViewHolder(View itemView) {
            super(itemView);
            mHint = itemView.findViewById(R.id.hint);
        }
    }

    private static class MediaViewHolder extends RecyclerView.ViewHolder {
        private MediaGrid mMediaGrid;

        MediaViewHolder(View itemView) {
            super(itemView);
            // The root of the inflated media_grid_item layout must itself be a MediaGrid, because
            // it is cast directly.
            mMediaGrid = (MediaGrid) itemView;
        }
    }

    /**
     * 添加示例图片到ItemList
     * @param sampleItemList 示例图片的信息
     */
    public void addSampleItemList(List<Item> sampleItemList) {
        // Null or empty input changes nothing, including mSampleItemList.
        if (sampleItemList == null || sampleItemList.size() == 0) {
            return;
        }
        mSampleItemList = sampleItemList;

        // Samples go in front of the existing items, and the range-insert notice shifts the old
        // positions; with 3 samples, the item at 0 moves to 3.
        mItemList.addAll(0, sampleItemList);
        notifyItemRangeInserted(0, sampleItemList.size());
    }

    public List<Item> getSampleItemList() {
        return mSampleItemList;
    }
}
