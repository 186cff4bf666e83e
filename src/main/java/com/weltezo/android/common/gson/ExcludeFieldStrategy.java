package com.weltezo.android.common.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Skips fields marked {@link ExcludeField}; the app uses it when writing JSON, so local fields are
 * not sent while the server's values (e.g. msgId) are still read.
 */
public class ExcludeFieldStrategy implements ExclusionStrategy {

    public static final ExcludeFieldStrategy INSTANCE = new ExcludeFieldStrategy();

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(ExcludeField.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
