/*
 * Shows one album's media in a grid and forwards check-state changes and item clicks to the
 * hosting activity, which must supply the shared selection. The album comes in through the
 * fragment arguments; once the activity exists, the fragment builds the adapter and grid and
 * starts an album media load whose cursor reaches the adapter through the load callbacks. For the
 * all-media album it also subscribes to a list of sample URLs. Those URLs are either turned into
 * sample items when the cursor first loads, or used to update the URIs of sample items already in
 * the adapter.
 */
package com.zhihu.matisse.internal.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.a.f;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.AlbumMediaCollection;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.adapter.TdAlbumMediaAdapter;
import com.zhihu.matisse.internal.ui.adapter.TdAlbumMediaAdapter2;
import com.zhihu.matisse.internal.ui.widget.MediaGridInset;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

public class TdMediaSelectionFragment extends Fragment implements
        AlbumMediaCollection.AlbumMediaCallbacks, TdAlbumMediaAdapter.CheckStateListener,
        TdAlbumMediaAdapter.OnMediaClickListener {

    public static final String EXTRA_ALBUM = "extra_album";

    /**
     * Its load callbacks arrive on this fragment; it is bound to the activity in onActivityCreated
     * and torn down in onDestroyView.
     */
    private final AlbumMediaCollection mAlbumMediaCollection = new AlbumMediaCollection();
    private RecyclerView mRecyclerView;
    private TdAlbumMediaAdapter2 mAdapter;
    private SelectionProvider mSelectionProvider;
    private TdAlbumMediaAdapter.CheckStateListener mCheckStateListener;
    private TdAlbumMediaAdapter.OnMediaClickListener mOnMediaClickListener;
    /**
     * Holds the sample URL subscription so onDestroyView can dispose it; it stays null unless the
     * album is the all-media album and the subject exists.
     */
    private Disposable mSampleUrlDisposable;
    /*
     * 创建fragment实例
     * @param album 相册
     * */
    public static TdMediaSelectionFragment newInstance(Album album) {
        // The album is read back from these arguments in onActivityCreated and again in
        // onMediaClick, so instances must be built here rather than with the bare constructor.
        TdMediaSelectionFragment fragment = new TdMediaSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ALBUM, album);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here matters because onActivityCreated calls the provider unconditionally
        // to build the adapter.
        if (!(context instanceof SelectionProvider)) {
            throw new IllegalStateException("Context must implement SelectionProvider.");

        }
        mSelectionProvider = (SelectionProvider) context;
        // Both listeners are optional; when the host lacks them, the matching callbacks below are
        // silently dropped.
        if (context instanceof TdAlbumMediaAdapter.CheckStateListener) {
            mCheckStateListener = (TdAlbumMediaAdapter.CheckStateListener) context;
        }
        if (context instanceof TdAlbumMediaAdapter.OnMediaClickListener) {
            mOnMediaClickListener = (TdAlbumMediaAdapter.OnMediaClickListener) context;
        }
    }

    /**
     * 注：这里传入的是fragment_media_selection
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_selection, container, false);
    }

    /**
     * 初始化RecyclerView
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mAlbum is set here, so isAll returns false and onAlbumMediaLoad cannot run before this
        // point.
        Album album = getArguments().getParcelable(EXTRA_ALBUM);
        mAlbum = album;
        // Relies on onViewCreated having set mRecyclerView and on onAttach having set the
        // provider.
        mAdapter = new TdAlbumMediaAdapter2(getContext(), mSelectionProvider.provideSelectedItemCollection(), mRecyclerView);
        mAdapter.registerCheckStateListener(this);
        mAdapter.registerOnMediaClickListener(this);
        mRecyclerView.setHasFixedSize(true);
        SelectionSpec selectionSpec = SelectionSpec.a();

        int spanCount;
        // When selectionSpec.n is positive, the span count comes from f.a with the context and n;
        // otherwise m is used as the column count directly.
        if (selectionSpec.n > 0) {
            spanCount = f.a(getContext(), selectionSpec.n);
        } else {
            spanCount = selectionSpec.m;
        }
        //创建gridlayout,网格布局，显示图片的
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));

        // 注册内容采样事件
        if (album.isAll()) {
            // A BehaviorSubject replays its latest value to a new subscriber, so a list published
            // earlier reaches this fragment right after subscribing, switched onto the main
            // thread.
            BehaviorSubject<List<String>> sampleUrlSubject = SelectionSpec.a().x;
            if (sampleUrlSubject != null) {
                mSampleUrlDisposable = sampleUrlSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> sampleUrlList) throws Exception {
                        Log.d(TdMediaSelectionFragment.class.getSimpleName(), "---------sampleUrlList: " + sampleUrlList);
                        // Null lists are ignored, so a previously stored list is kept.
                        if (sampleUrlList == null) {
                            return;
                        }
                        // Stored so that onAlbumMediaLoad can build sample items if the cursor
                        // arrives after this list.
                        mSampleUrlList = sampleUrlList;
                        //刷新
                        if (null != mAdapter && mAdapter.getSampleItemList() != null) {
                            updateSampleItemList(sampleUrlList);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TdMediaSelectionFragment.class.getSimpleName(), "---------throwable: " + Log.getStackTraceString(throwable));
                    }
                });
            }
        }
        int spacing = getResources().getDimensionPixelSize(R.dimen.td_media_grid_spacing);
        mRecyclerView.addItemDecoration(new MediaGridInset(spanCount, spacing, false));
        mRecyclerView.setAdapter(mAdapter);
        mAlbumMediaCollection.onCreate(getActivity(), this);
        // Results arrive later through onAlbumMediaLoad or onAlbumMediaReset.
        mAlbumMediaCollection.load(album, selectionSpec.k);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the media loader so no cursor is swapped into an adapter whose view is gone.
        mAlbumMediaCollection.onDestroy();
        if (mSampleUrlDisposable != null) {
            mSampleUrlDisposable.dispose();
            mSampleUrlDisposable = null;
        }
    }

    public void refreshMediaGrid() {
        // Rebinds every visible cell, for example after the shared selection changed elsewhere.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAlbumMediaLoad(Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Sample items are added only once per adapter; later URL lists only replace their URIs
        // through updateSampleItemList.
        if (mAlbum.isAll() && mAdapter.getSampleItemList() == null) {
            mAdapter.addSampleItemList(getSampleItemList());
        }
    }

    private List<String> mSampleUrlList;

    /**
     * Returns an empty list when no URLs have arrived. IDs are -10 for the first URL, -11 for the
     * second and -12 for every later one, so four URLs give -10, -11, -12, -12.
     */
    private List<Item> getSampleItemList() {
        List<Item> itemList = new ArrayList<>();
        if (mSampleUrlList == null) {
            return itemList;
        }
        for (int i = 0, len = mSampleUrlList.size(); i < len; ++i) {
            long itemId;
            if (i == 0) {
                itemId = -10L;
            } else if (i == 1) {
                itemId = -11L;
            } else {
                itemId = -12L;
            }
            // Each sample is typed as JPEG with zero size and duration and is flagged isSample;
            // its content comes only from the parsed URL.
            Item item = new Item(itemId, MimeType.JPEG.toString(), 0L, 0L, "");
            item.isSample = true;
            item.uri = Uri.parse(mSampleUrlList.get(i));
            itemList.add(item);
        }
        return itemList;
    }

    public void updateSampleItemList(List<String> sampleUrlList) {
        if (sampleUrlList == null || sampleUrlList.size() == 0) {
            return;
        }
        if (null == mAdapter) {
            return;
        }
        List<Item> sampleItemList = mAdapter.getSampleItemList();
        if (sampleItemList == null || sampleItemList.size() == 0) {
            return;
        }
        int sampleItemSize = sampleItemList.size();
        int sampleUrlSize = sampleUrlList.size();
        // URLs map to sample items by index. With 3 items and 2 URLs, items 0 and 1 get new URIs
        // and positions 0 and 1 are notified. With 2 items and 3 URLs, items 0 and 1 are updated
        // and positions 0, 1 and 2 are notified.
        for (int i = 0; i < sampleUrlSize; ++i) {
            String url = sampleUrlList.get(i);

            if (sampleItemSize >= i + 1) {
                sampleItemList.get(i).uri = Uri.parse(url);
            }
            mAdapter.notifyItemChanged(i);
        }
    }

    @Override
    public void onAlbumMediaReset() {
        // Clears the grid when the loader is reset, so the adapter stops reading the old cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onUpdate() {
        // Forwards the adapter's check-state change to the host when it implements the listener.
        if (mCheckStateListener != null) {
            mCheckStateListener.onUpdate();
        }
    }

    private Album mAlbum;

    public boolean isAll() {
        return mAlbum != null && mAlbum.isAll();
    }

    public void refreshSelection() {
        mAdapter.refreshSelection();
    }

    @Override
    public void onMediaClick(Album album, Item item, int adapterPosition) {
        if (mOnMediaClickListener != null) {
            // The album passed in by the adapter is ignored; the one from the fragment arguments
            // is sent to the host.
            mOnMediaClickListener.onMediaClick((Album) getArguments().getParcelable(EXTRA_ALBUM),
                    item, adapterPosition);
        }
    }

    /**
     * The host activity must implement this; its collection is shared with the adapter, so
     * selections made in the grid change that same object.
     */
    public interface SelectionProvider {
        SelectedItemCollection provideSelectedItemCollection();
    }
}
