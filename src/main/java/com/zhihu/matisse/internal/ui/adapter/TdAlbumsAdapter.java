/*
 * Adapts an album cursor through RecyclerViewCursorAdapter, which supplies the cursor for each
 * bind and view type query. Each row is read as an Album: capture rows render as a capture tile,
 * and the rest show a name and a cover thumbnail. The selected row index lives in
 * mCurrentSelectedAlbum and changes only through onAlbumSelected, which also moves the cursor and
 * rebinds everything. Row clicks reach the hosting Context through the OnAlbumSelector and
 * OnPhotoCapture interfaces declared at the end.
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

/**
 * 专辑adapter
 */
public class TdAlbumsAdapter extends RecyclerViewCursorAdapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private Drawable mPlaceholder;
    private static final int VIEW_TYPE_CAPTURE = 1;
    private static final int VIEW_TYPE_ALBUM = 2;

    //专辑选择
    private int mCurrentSelectedAlbum;

    public TdAlbumsAdapter(Context context, Cursor cursor) {
        super(cursor);
        mContext = context;
        // The placeholder is read once from the theme, and the TypedArray is recycled immediately.
        TypedArray ta = mContext.getTheme().obtainStyledAttributes(
                new int[]{R.attr.album_thumbnail_placeholder});
        mPlaceholder = ta.getDrawable(0);
        ta.recycle();
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        if (holder instanceof CaptureViewHolder) {
            return;
        }

        if (holder instanceof AlbumViewHolder) {
            AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
            // The listener is set on every bind and reads getAdapterPosition at click time. It
            // therefore reports the row's current position rather than the one it was bound at.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentSelectedAlbum == holder.getAdapterPosition()) { // 如果重复选择相同的, 则不更新.
                        return;
                    }

                    // Hosts that do not implement OnAlbumSelector ignore the click. The highlight
                    // moves only when onAlbumSelected is later called.
                    if (v.getContext() instanceof OnAlbumSelector) {
                        ((OnAlbumSelector) v.getContext()).albumSelected(holder.getAdapterPosition());
                    }
                }
            });

            Album album = Album.valueOf(cursor);
            albumViewHolder.tvAlbumName.setText(album.getDisplayName(mContext));
            // The cover file path becomes a file Uri, loaded at the media_grid_size dimension with
            // the themed placeholder.
            SelectionSpec.a().p.loadThumbnail(mContext, mContext.getResources().getDimensionPixelSize(
                    R.dimen.media_grid_size), mPlaceholder, albumViewHolder.ivAlbumPhoto,
                    Uri.fromFile(new File(album.getCoverPath())));

            // 刷新选中状态.
            if (holder.getAdapterPosition() == mCurrentSelectedAlbum) {
                // Full opacity marks the selected row and half opacity the others.
                // mCurrentSelectedAlbum starts at 0, so the first row shows as selected until
                // onAlbumSelected says otherwise.
                albumViewHolder.ivAlbumPhoto.setAlpha(1.0f);
                albumViewHolder.tvAlbumName.setAlpha(1.0f);
            } else {
                albumViewHolder.ivAlbumPhoto.setAlpha(0.5f);
                albumViewHolder.tvAlbumName.setAlpha(0.5f);
            }
        }
    }

    @Override
    protected int getItemViewType(int position, Cursor cursor) {

        // Reads the row at the cursor the base class provides, so the type follows that album's
        // own capture flag.
        Album album = Album.valueOf(cursor);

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
                    if (v.getContext() instanceof OnPhotoCapture) {
                        ((OnPhotoCapture) v.getContext()).capture();
                    }
                }
            });
        } else if (viewType == VIEW_TYPE_ALBUM) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.matisse_album_list_item, parent, false);
            holder = new AlbumViewHolder(root);
        }
        return holder;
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
     * Stores the index, moves the shared cursor to it, and rebinds all rows so the opacity
     * highlight follows. The row click listener skips its callback when the row is already
     * selected.
     */
    public void onAlbumSelected(int position) {
        mCurrentSelectedAlbum = position;
        getCursor().moveToPosition(position);
        notifyDataSetChanged();
    }

    /**
     * Implemented by the hosting Context to receive the clicked row's adapter position.
     */
    public interface OnAlbumSelector {
        void albumSelected(int position);
    }


    /**
     * Implemented by the hosting Context to start a capture from the capture tile.
     */
    public interface OnPhotoCapture {
        void capture();
    }
}
