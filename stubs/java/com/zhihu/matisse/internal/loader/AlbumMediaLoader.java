// Stand-in for the Matisse gallery picker: the pictures of one album (all pictures, or one
// MediaStore bucket), newest first.
package com.zhihu.matisse.internal.loader;

import android.content.Context;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.zhihu.matisse.internal.entity.Album;

public class AlbumMediaLoader extends CursorLoader {

    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATA};

    public AlbumMediaLoader(Context context, Album album) {
        super(context, MediaQuery.QUERY_URI, PROJECTION,
                MediaQuery.selection(album.isAll() ? null : album.getId()),
                MediaQuery.selectionArgs(album.isAll() ? null : album.getId()),
                MediaQuery.ORDER_BY);
    }
}
