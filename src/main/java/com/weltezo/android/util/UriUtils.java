/*
 * Uri helpers: one rebuilds a query with a single key's value swapped, the other turns a File into
 * a Uri chosen by platform level.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.draratro.android.app.AppContext;

import java.io.File;
import java.util.Set;

public class UriUtils {

    public static Uri replaceQueryParameter(Uri uri, String param, String newValue) {
        Set<String> keys = uri.getQueryParameterNames();
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String key : keys) {
            // Each distinct name keeps only its first value, and a param not already present is
            // not added.
            builder.appendQueryParameter(key,
                    key.equals(param) ? newValue : uri.getQueryParameter(key));
        }
        return builder.build();
    }

    public static Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = AppContext.getContext();
            // The authority is the package name plus ".provider" and must match a declared
            // FileProvider, or getUriForFile throws.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

}
