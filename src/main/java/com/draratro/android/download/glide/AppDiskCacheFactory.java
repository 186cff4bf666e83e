/*
 * Builds Glide's disk LRU cache inside the app cache directory and keeps a static reference to the
 * most recently built cache, which other code reads through getDiskCache.
 */
package com.draratro.android.download.glide;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.draratro.android.log.AppLogger;

import java.io.File;

public class AppDiskCacheFactory extends DiskLruCacheFactory {

    /**
     * Overwritten by each build call and null until the first one runs.
     */
    private static DiskCache lastDiskCache;

    public AppDiskCacheFactory(Context context) {
        // The default is a subfolder of the app cache dir capped at 1073741824 bytes, which is 1
        // GiB (2^30).
        this(context, "image_manager_disk_cache", 1073741824L);
    }

    public AppDiskCacheFactory(final Context context, final String diskCacheName, long diskCacheSize) {
        super(new CacheDirectoryGetter() {
            @Override
            public File getCacheDirectory() {
                File cacheDirectory = context.getCacheDir();
                if (cacheDirectory == null) {
                    return null;
                }
                // A null name puts the cache directly in the app cache dir instead of a subfolder.
                if (diskCacheName != null) {
                    return new File(cacheDirectory, diskCacheName);
                }
                return cacheDirectory;
            }
        }, diskCacheSize);
    }

    public static DiskCache getDiskCache() {
        return lastDiskCache;
    }

    @Override
    public DiskCache build() {
        AppLogger.info("DiscCacheFactory.build called");
        lastDiskCache = super.build();
        return lastDiskCache;
    }
}
