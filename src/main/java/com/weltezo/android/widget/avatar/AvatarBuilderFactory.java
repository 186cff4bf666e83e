package com.weltezo.android.widget.avatar;

import android.view.View;
import android.view.ViewGroup;

/**
 * Entry point of {@link AvatarBuilder}.
 */
public class AvatarBuilderFactory {

    /**
     * A builder adding to the container; a view that is no ViewGroup gets nothing added.
     */
    public static AvatarBuilder from(View container) {
        return new AvatarBuilder(container instanceof ViewGroup ? (ViewGroup) container : null);
    }
}
