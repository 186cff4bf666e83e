package com.weltezo.android.util.cache;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;

/**
 * Looks up images that Glide has already downloaded, in its disk cache under the app cache dir
 * ("image_manager_disk_cache").
 */
public class ImageCacheUtils {

    private static final SafeKeyGenerator sKeyGenerator = new SafeKeyGenerator();

    /**
     * The cached original bytes of the url as Glide stored them, or null when the url was never
     * loaded (or was evicted). Only loads without a custom signature are found.
     */
    public static File getCachedFile(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            DataCacheKey key = new DataCacheKey(new GlideUrl(url), EmptySignature.obtain());
            String safeKey = sKeyGenerator.getSafeKey(key);
            File cacheDir = new File(context.getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
            // DiskLruCache keeps value 0 of each entry in "<key>.0".
            File file = new File(cacheDir, safeKey + ".0");
            return file.isFile() ? file : null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
