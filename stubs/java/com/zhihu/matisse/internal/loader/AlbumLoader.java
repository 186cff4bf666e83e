// Stand-in for the Matisse gallery picker: the album list. Reads the pictures once and groups
// them by MediaStore bucket: "take a photo" first when capture is on and a camera exists, then
// "all pictures", then each bucket with its newest picture as cover.
package com.zhihu.matisse.internal.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.LinkedHashMap;
import java.util.Map;

public class AlbumLoader extends CursorLoader {

    private static final String[] COLUMNS = {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            Album.COLUMN_COUNT};

    private static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATA};

    public AlbumLoader(Context context) {
        // Only the MediaStore Images table is queried here, unlike Matisse, whose album loader
        // queries the Files table, so buckets holding only videos never appear.
        super(context, MediaQuery.QUERY_URI, PROJECTION, MediaQuery.selection(null),
                MediaQuery.selectionArgs(null), MediaQuery.ORDER_BY);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor pictures = super.loadInBackground();
        // bucket id -> {name, cover path, count}; insertion order keeps the newest bucket first.
        Map<String, Object[]> buckets = new LinkedHashMap<>();
        String allCover = null;
        int total = 0;
        if (pictures != null) {
            try {
                int bucketIdIndex = pictures.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameIndex = pictures.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataIndex = pictures.getColumnIndex(MediaStore.MediaColumns.DATA);
                while (pictures.moveToNext()) {
                    String path = dataIndex >= 0 ? pictures.getString(dataIndex) : null;
                    String bucketId = bucketIdIndex >= 0 ? pictures.getString(bucketIdIndex) : null;
                    if (allCover == null) {
                        allCover = path;
                    }
                    total++;
                    if (bucketId == null) {
                        continue;
                    }
                    Object[] bucket = buckets.get(bucketId);
                    if (bucket == null) {
                        bucket = new Object[]{bucketNameIndex >= 0 ? pictures.getString(bucketNameIndex) : null, path, 0L};
                        buckets.put(bucketId, bucket);
                    }
                    bucket[2] = (Long) bucket[2] + 1;
                }
            } finally {
                pictures.close();
            }
        }
        MatrixCursor albums = new MatrixCursor(COLUMNS);
        if (SelectionSpec.a().k && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            albums.addRow(new Object[]{Album.ALBUM_ID_CAPTURE, null, null, 0L});
        }
        albums.addRow(new Object[]{Album.ALBUM_ID_ALL, null, allCover, (long) total});
        for (Map.Entry<String, Object[]> bucket : buckets.entrySet()) {
            Object[] value = bucket.getValue();
            albums.addRow(new Object[]{bucket.getKey(), value[0], value[1], value[2]});
        }
        return albums;
    }
}
