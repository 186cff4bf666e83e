// Stand-in for the Matisse gallery picker: loads the pictures of one album (AlbumMediaLoader)
// through the activity's LoaderManager. Each collection has its own loader id, so a grid being
// replaced does not stop the next one's load.
package com.zhihu.matisse.internal.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.loader.AlbumMediaLoader;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class AlbumMediaCollection implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final AtomicInteger sNextLoaderId = new AtomicInteger(100);
    private static final String ARGS_ALBUM = "args_album";

    private final int mLoaderId = sNextLoaderId.getAndIncrement();
    private WeakReference<Context> mContext;
    private LoaderManager mLoaderManager;
    private AlbumMediaCallbacks mCallbacks;

    public void onCreate(@NonNull FragmentActivity context, @NonNull AlbumMediaCallbacks callbacks) {
        mContext = new WeakReference<>(context);
        mLoaderManager = LoaderManager.getInstance(context);
        mCallbacks = callbacks;
    }

    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(mLoaderId);
        }
        mCallbacks = null;
    }

    /**
     * enableCapture is accepted for the library's signature; this picker offers the camera in
     * the album list instead of the grid.
     */
    public void load(Album target, boolean enableCapture) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_ALBUM, target);
        mLoaderManager.initLoader(mLoaderId, args, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Album album = args.getParcelable(ARGS_ALBUM);
        return new AlbumMediaLoader(mContext.get(), album);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null && mContext.get() != null) {
            mCallbacks.onAlbumMediaLoad(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mCallbacks != null && mContext.get() != null) {
            mCallbacks.onAlbumMediaReset();
        }
    }

    public interface AlbumMediaCallbacks {
        void onAlbumMediaLoad(Cursor cursor);

        void onAlbumMediaReset();
    }
}
