// Stand-in for the Matisse gallery picker: the MediaStore query both loaders share (pictures of
// the chosen types with a size, newest first).
package com.zhihu.matisse.internal.loader;

import android.net.Uri;
import android.provider.MediaStore;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class MediaQuery {

    static final Uri QUERY_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final String ORDER_BY = MediaStore.MediaColumns._ID + " DESC";

    private MediaQuery() {
    }

    /** "mime_type IN (?,..) AND _size>0", plus the bucket when one is given. */
    static String selection(String bucketId) {
        StringBuilder sb = new StringBuilder(MediaStore.MediaColumns.MIME_TYPE).append(" IN (");
        int count = mimeTypes().size();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        sb.append(") AND ").append(MediaStore.MediaColumns.SIZE).append(">0");
        if (bucketId != null) {
            sb.append(" AND ").append(MediaStore.Images.Media.BUCKET_ID).append("=?");
        }
        return sb.toString();
    }

    static String[] selectionArgs(String bucketId) {
        List<String> args = mimeTypes();
        if (bucketId != null) {
            args.add(bucketId);
        }
        return args.toArray(new String[0]);
    }

    private static List<String> mimeTypes() {
        Set<MimeType> types = SelectionSpec.a().mimeTypeSet;
        if (types == null) {
            types = MimeType.ofImage();
        }
        List<String> names = new ArrayList<>();
        for (MimeType type : types) {
            names.add(type.toString());
        }
        return names;
    }
}
