// Stand-in for the Matisse fork's first grid adapter: only its listener interfaces are used (the
// grid itself is TdAlbumMediaAdapter2).
package com.zhihu.matisse.internal.ui.adapter;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;

public final class TdAlbumMediaAdapter {

    private TdAlbumMediaAdapter() {
    }

    public interface CheckStateListener {
        void onUpdate();
    }

    public interface OnMediaClickListener {
        void onMediaClick(Album album, Item item, int adapterPosition);
    }

    public interface OnPhotoCapture {
        void capture();
    }
}
