/*
 * Shows the same album rows as TdAlbumsAdapter, but copies every cursor row into an in-memory
 * Album list and binds by list position. The list is sorted so that albums displayed as
 * "Screenshots" move to the end. swapCursor fills the list; the constructor only loads the
 * placeholder. The selected index in mCurrentSelectedAlbum drives the full-opacity highlight and
 * getCurrentSelectItem, and it is set through onAlbumSelected. Clicks reuse the OnAlbumSelector
 * and OnPhotoCapture interfaces declared in TdAlbumsAdapter.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TdAlbumsAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private Drawable mPlaceholder;
    private static final int VIEW_TYPE_CAPTURE = 1;
    private static final int VIEW_TYPE_ALBUM = 2;
    private static final String SCREENSHOTS_FOLDER_NAME = "Screenshots";

    /**
     * Kept so swapCursor can skip a repeated cursor and onAlbumSelected can move it.
     */
    private Cursor mCursor;

    //专辑选择
    private int mCurrentSelectedAlbum;

    /**
     * Sorted copy of the cursor's albums, which every position-based method reads from.
     */
    private List<Album> mAlbumList;

    /**
     * Comparator to sort the albums, moves the Screenshots album behind the others.
     */
    private Comparator<Album> albumComparator = new Comparator<Album>() {
        @Override
        public int compare(Album o1, Album o2) {
            return compareAlbums(o1, o2);
        }

        // Only the Screenshots name matters: (Screenshots, Camera) gives +1, (Camera, Screenshots)
        // gives -1, and any two other albums compare equal. Collections.sort is stable, so
        // [Camera, Screenshots, Download] becomes [Camera, Download, Screenshots] with the others
        // kept in cursor order.
        public int compareAlbums(Album album, Album anotherAlbum) {
            String firstAlbumDisplayName = album.getDisplayName(mContext);
            String secondAlbumDisplayName = anotherAlbum.getDisplayName(mContext);
            if(SCREENSHOTS_FOLDER_NAME.equals(firstAlbumDisplayName)) {
                return +1;
            } else if(SCREENSHOTS_FOLDER_NAME.equals(secondAlbumDisplayName)) {
                return -1;
            } else {
                return 0;
            }
        }
    };


    public TdAlbumsAdapter2(Context context, Cursor cursor) {
        mContext = context;
        TypedArray ta = mContext.getTheme().obtainStyledAttributes(
                new int[]{R.attr.album_thumbnail_placeholder});
        // The placeholder is read once. The list is created here, so it exists before the first
        // swapCursor call.
        mPlaceholder = ta.getDrawable(0);
        mAlbumList = new ArrayList<Album>();
        ta.recycle();
    }



    @Override
    public int getItemViewType(int position) {
        // The view type comes from the capture flag of the album at that list position.
        Album album = mAlbumList.get(position);
        return album.isCapture() ? VIEW_TYPE_CAPTURE : VIEW_TYPE_ALBUM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only the two types returned by getItemViewType reach here.
        if (viewType == VIEW_TYPE_CAPTURE) {
            final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.td_photo_capture_item, parent, false);
            holder = new CaptureViewHolder(root);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getContext() instanceof TdAlbumsAdapter.OnPhotoCapture) {
                        ((TdAlbumsAdapter.OnPhotoCapture) v.getContext()).capture();
                    }
                }
            });
        } else if (viewType == VIEW_TYPE_ALBUM) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.matisse_album_list_item, parent, false);
            holder = new AlbumViewHolder(root);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CaptureViewHolder) {
            return;
        }

        if (holder instanceof AlbumViewHolder) {
            AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
            // Set on every bind. The position is read at click time, and a click on the row that
            // is already selected returns before any callback.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentSelectedAlbum == holder.getAdapterPosition()) { // 如果重复选择相同的, 则不更新.
                        return;
                    }

                    if (v.getContext() instanceof TdAlbumsAdapter.OnAlbumSelector) {
                        ((TdAlbumsAdapter.OnAlbumSelector) v.getContext()).albumSelected(holder.getAdapterPosition());
                    }
                }
            });

            // Data comes from the sorted list, while the highlight below compares against the
            // holder's adapter position.
            Album album = mAlbumList.get(position);

            albumViewHolder.tvAlbumName.setText(album.getDisplayName(mContext));
            SelectionSpec.a().p.loadThumbnail(mContext, mContext.getResources().getDimensionPixelSize(
                    R.dimen.media_grid_size), mPlaceholder, albumViewHolder.ivAlbumPhoto,
                    Uri.fromFile(new File(album.getCoverPath())));

            // 刷新选中状态.
            if (holder.getAdapterPosition() == mCurrentSelectedAlbum) {
                // The selected row is at full opacity and the others at half.
                // mCurrentSelectedAlbum starts at 0, so the first sorted album begins selected.
                albumViewHolder.ivAlbumPhoto.setAlpha(1.0f);
                albumViewHolder.tvAlbumName.setAlpha(1.0f);
            } else {
                albumViewHolder.ivAlbumPhoto.setAlpha(0.5f);
                albumViewHolder.tvAlbumName.setAlpha(0.5f);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mAlbumList == null?0:mAlbumList.size();
    }

    /**
     * 获取当前选中的专辑信息
     */
    public Album getCurrentSelectItem() {
        // Returns null for an empty list; otherwise the album at mCurrentSelectedAlbum, which must
        // be a valid index into the list.
        if(mAlbumList == null || mAlbumList.size() == 0) {
            return  null;
        }
        return mAlbumList.get(mCurrentSelectedAlbum);
    }

    private static class CaptureViewHolder extends RecyclerView.ViewHolder {

        CaptureViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class AlbumViewHolder extends RecyclerView.ViewHolder {

        ImageView ivAlbumPhoto;
        TextView tvAlbumName;

        AlbumViewHolder(View itemView) {
            super(itemView);
            ivAlbumPhoto = itemView.findViewById(R.id.matisse_album_item_photo);
            tvAlbumName = itemView.findViewById(R.id.matisse_album_item_name);
        }
    }

    /**
     * A repeat of the current cursor is ignored. Otherwise the list is rebuilt with moveToNext
     * from the cursor's current position, then sorted, and the cursor is rewound. A null cursor
     * leaves the list empty.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        mAlbumList.clear();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                Album album = Album.valueOf(cursor);
                mAlbumList.add(album);
            }
            Collections.sort(mAlbumList,albumComparator);
            cursor.moveToFirst();
            this.mCursor = cursor;
            notifyDataSetChanged();
        } else { //光标被清空时，清空所有数据
            notifyDataSetChanged();
            this.mCursor = null;
        }
    }

    /**
     * Requires a non-null mCursor from swapCursor, because it is dereferenced here. The full
     * rebind moves the opacity highlight to the new row.
     */
    public void onAlbumSelected(int position) {
        mCurrentSelectedAlbum = position;
        mCursor.moveToPosition(position);
        notifyDataSetChanged();
    }



}
