/*
 * Stores a List of Parcelables in a Bundle as an array and reads it back as a new ArrayList.
 */
package com.weltezo.android.util;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelableBundleUtils {
    public static <T extends Parcelable> Bundle putParcelableList(Bundle bundle, String key, List<T> parcels) {
        // A null bundle or list stores nothing, and the bundle is returned as given.
        if (bundle != null && parcels != null) {
            Parcelable[] array = new Parcelable[parcels.size()];
            parcels.toArray(array);
            bundle.putParcelableArray(key, array);
        }
        return bundle;
    }

    public static <T extends Parcelable> List<T> getParcelableList(Bundle bundle, String key) {
        // A null bundle or missing key yields an empty list, never null.
        List<T> parcels = new ArrayList<>();
        if (bundle == null) {
            return parcels;
        }
        Parcelable[] array = bundle.getParcelableArray(key);
        if (array != null) {
            for (Parcelable e : array) {
                // Because of type erasure the cast is not checked here, so an element of the wrong
                // type fails only when it is used as T.
                parcels.add((T) e);
            }
        }
        return parcels;
    }
}
