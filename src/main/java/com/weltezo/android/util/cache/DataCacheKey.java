package com.weltezo.android.util.cache;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * Key of a source-data entry in Glide's disk cache: the source key (e.g. the GlideUrl) plus the
 * request signature. Same bytes as Glide's own internal DataCacheKey, so both name the same file.
 */
public class DataCacheKey implements Key {
    private final Key sourceKey;
    private final Key signature;

    public DataCacheKey(Key sourceKey, Key signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DataCacheKey) {
            DataCacheKey other = (DataCacheKey) o;
            return sourceKey.equals(other.sourceKey) && signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hashCode = sourceKey.hashCode();
        hashCode = 31 * hashCode + signature.hashCode();
        return hashCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "DataCacheKey{sourceKey=" + sourceKey + ", signature=" + signature + '}';
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        sourceKey.updateDiskCacheKey(messageDigest);
        signature.updateDiskCacheKey(messageDigest);
    }
}
