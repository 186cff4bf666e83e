package com.weltezo.android.util.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.weltezo.android.util.BitmapUtils;
import com.weltezo.android.util.cache.ImageCacheUtils;

import java.io.File;

/**
 * Bitmaps of images already in Glide's disk cache, decoded at about the asked size. Nothing is
 * downloaded, so it may be called on any thread.
 */
public class ImageCache {

    /**
     * Null when the url is not cached or cannot be decoded.
     */
    public static Bitmap getBitmap(Context context, String url, int width, int height) {
        File file = ImageCacheUtils.getCachedFile(context, url);
        if (file == null) {
            return null;
        }
        if (width <= 0 || height <= 0) {
            return BitmapUtils.decodeFileBitmap(file);
        }
        return BitmapUtils.decodeSampledBitmap(file.getAbsolutePath(), width, height);
    }
}
