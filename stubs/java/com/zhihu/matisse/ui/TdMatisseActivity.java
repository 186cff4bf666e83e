// Stand-in for the Matisse fork's picker screen: lists the pictures of MediaStore by album
// (TdAlbumsAdapter in a list opened from the title, TdMediaSelectionFragment for the grid). With
// a limit of one a tap picks the picture at once; with a higher limit taps select up to the limit
// and the apply button returns them. The chosen Uris and paths go to the OnFinishHandler when one
// is set, otherwise back as the activity result (Matisse.obtainPathResult).
package com.zhihu.matisse.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.AlbumCollection;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.TdMediaSelectionFragment;
import com.zhihu.matisse.internal.ui.adapter.TdAlbumMediaAdapter;
import com.zhihu.matisse.internal.ui.adapter.TdAlbumsAdapter;

import java.io.File;
import java.util.ArrayList;

public class TdMatisseActivity extends AppCompatActivity implements
        TdMediaSelectionFragment.SelectionProvider, AlbumCollection.AlbumCallbacks,
        TdAlbumMediaAdapter.CheckStateListener, TdAlbumMediaAdapter.OnMediaClickListener,
        TdAlbumMediaAdapter.OnPhotoCapture, TdAlbumsAdapter.OnAlbumSelector, TdAlbumsAdapter.OnPhotoCapture {

    private static final String TAG = "TdMatisseActivity";
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    private static final int REQUEST_CODE_CAPTURE = 24;
    private static final String STATE_CAPTURE_PATH = "state_capture_path";
    private static final String STATE_CAPTURE_URI = "state_capture_uri";

    private final AlbumCollection mAlbumCollection = new AlbumCollection();
    private final SelectedItemCollection mSelectedCollection = new SelectedItemCollection(this);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SelectionSpec mSpec;
    private TdAlbumsAdapter mAlbumsAdapter;
    private RecyclerView mAlbumList;
    private TextView mTitle;
    private TextView mButtonApply;
    private View mContainer;
    private View mEmptyView;
    private String mCapturePath;
    private Uri mCaptureUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mSpec = SelectionSpec.a();
        if (mSpec.themeId != 0) {
            setTheme(mSpec.themeId);
        }
        super.onCreate(savedInstanceState);
        if (!mSpec.hasInited) {
            // Opened without a SelectionCreator (e.g. restored after the process died).
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.matisse_activity_picker);
        if (mSpec.orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(mSpec.orientation);
        }
        mSelectedCollection.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCapturePath = savedInstanceState.getString(STATE_CAPTURE_PATH);
            mCaptureUri = savedInstanceState.getParcelable(STATE_CAPTURE_URI);
        }

        mTitle = findViewById(R.id.matisse_title);
        mButtonApply = findViewById(R.id.matisse_button_apply);
        mContainer = findViewById(R.id.matisse_container);
        mEmptyView = findViewById(R.id.matisse_empty_view);
        mAlbumList = findViewById(R.id.matisse_album_list);
        findViewById(R.id.matisse_button_back).setOnClickListener(v -> onBackPressed());
        mButtonApply.setOnClickListener(v -> finishWithSelection(mSelectedCollection.asListOfUri(), mSelectedCollection.asListOfString()));
        mTitle.setOnClickListener(v -> mAlbumList.setVisibility(mAlbumList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        mAlbumsAdapter = new TdAlbumsAdapter(this, null);
        mAlbumList.setLayoutManager(new LinearLayoutManager(this));
        mAlbumList.setAdapter(mAlbumsAdapter);
        updateBottomToolbar();

        mAlbumCollection.onCreate(this, this);
        mAlbumCollection.onRestoreInstanceState(savedInstanceState);
        mAlbumCollection.loadAlbums();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSelectedCollection.onSaveInstanceState(outState);
        mAlbumCollection.onSaveInstanceState(outState);
        outState.putString(STATE_CAPTURE_PATH, mCapturePath);
        outState.putParcelable(STATE_CAPTURE_URI, mCaptureUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlbumCollection.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        if (mAlbumList != null && mAlbumList.getVisibility() == View.VISIBLE) {
            mAlbumList.setVisibility(View.GONE);
            return;
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public SelectedItemCollection provideSelectedItemCollection() {
        return mSelectedCollection;
    }

    @Override
    public void onAlbumLoad(Cursor cursor) {
        mAlbumsAdapter.swapCursor(cursor);
        // Fragments cannot be committed from inside the loader callback, so the album is shown
        // from the next message.
        mHandler.post(() -> {
            Cursor albums = mAlbumsAdapter.getCursor();
            if (albums == null || albums.isClosed() || albums.getCount() == 0) {
                return;
            }
            int position = mAlbumCollection.getCurrentSelection();
            if (position < 0 || position >= albums.getCount()) {
                position = positionOfAllAlbum(albums);
            }
            mAlbumCollection.setStateCurrentSelection(position);
            mAlbumsAdapter.onAlbumSelected(position);
            showAlbum(Album.valueOf(albums));
        });
    }

    @Override
    public void onAlbumReset() {
        mAlbumsAdapter.swapCursor(null);
    }

    @Override
    public void albumSelected(int position) {
        mAlbumCollection.setStateCurrentSelection(position);
        mAlbumsAdapter.onAlbumSelected(position);
        mAlbumList.setVisibility(View.GONE);
        Album album = Album.valueOf(mAlbumsAdapter.getCursor());
        if (album.isCapture()) {
            capture();
            return;
        }
        showAlbum(album);
    }

    @Override
    public void onUpdate() {
        updateBottomToolbar();
    }

    @Override
    public void onMediaClick(Album album, Item item, int adapterPosition) {
        if (mSpec.maxSelectable == 1) {
            // One picture: a tap picks it and the picker answers at once.
            IncapableCause cause = mSelectedCollection.filterCause(item);
            IncapableCause.handleCause(this, cause);
            if (cause == null) {
                mSelectedCollection.overwrite(item);
                finishWithSelection(mSelectedCollection.asListOfUri(), mSelectedCollection.asListOfString());
            }
            return;
        }
        if (mSelectedCollection.c(item)) {
            mSelectedCollection.remove(item);
        } else {
            IncapableCause cause = mSelectedCollection.d(item);
            IncapableCause.handleCause(this, cause);
            if (cause == null) {
                mSelectedCollection.add(item);
            }
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TdMediaSelectionFragment.class.getSimpleName());
        if (fragment instanceof TdMediaSelectionFragment) {
            ((TdMediaSelectionFragment) fragment).refreshSelection();
        }
        updateBottomToolbar();
    }

    /**
     * Takes a photo with the camera app into a file shared through the capture strategy's
     * FileProvider; the photo is the answer of the picker.
     */
    @Override
    public void capture() {
        if (mSpec.captureStrategy == null) {
            Log.w(TAG, "capture without a CaptureStrategy");
            return;
        }
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = mSpec.captureStrategy.isPublic
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        File file = new File(dir, "JPEG_" + System.currentTimeMillis() + ".jpg");
        try {
            mCaptureUri = FileProvider.getUriForFile(this, mSpec.captureStrategy.authority, file);
            mCapturePath = file.getAbsolutePath();
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(captureIntent, REQUEST_CODE_CAPTURE);
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            Log.w(TAG, "cannot take a photo", e);
            Toast.makeText(this, R.string.matisse_error_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_CAPTURE || resultCode != RESULT_OK || mCapturePath == null) {
            return;
        }
        File file = new File(mCapturePath);
        if (!file.exists() || file.length() == 0) {
            return;
        }
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{mCapturePath}, null, null);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(mCaptureUri);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(mCapturePath);
        finishWithSelection(uris, paths);
    }

    private void finishWithSelection(ArrayList<Uri> uris, ArrayList<String> paths) {
        if (mSpec.onFinishHandler != null && mSpec.onFinishHandler.onFinish(this, uris, paths)) {
            // The handler has taken the pictures over; the picker stays beneath it.
            return;
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, uris);
        result.putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, paths);
        setResult(RESULT_OK, result);
        finish();
    }

    private void showAlbum(Album album) {
        mTitle.setText(album.getDisplayName(this));
        if (album.isAll() && album.isEmpty()) {
            mContainer.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        mContainer.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        Fragment fragment = TdMediaSelectionFragment.newInstance(album);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.matisse_container, fragment, TdMediaSelectionFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    private void updateBottomToolbar() {
        if (mSpec.maxSelectable <= 1) {
            mButtonApply.setVisibility(View.GONE);
            return;
        }
        int count = mSelectedCollection.count();
        mButtonApply.setVisibility(View.VISIBLE);
        mButtonApply.setEnabled(count > 0);
        mButtonApply.setAlpha(count > 0 ? 1f : 0.5f);
        mButtonApply.setText(getString(R.string.matisse_button_apply_count, count, mSpec.maxSelectable));
    }

    private static int positionOfAllAlbum(Cursor cursor) {
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (Album.valueOf(cursor).isAll()) {
                return i;
            }
        }
        return 0;
    }
}
