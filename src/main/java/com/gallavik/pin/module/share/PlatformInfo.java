/*
 * Holds one share target for the picker: the social Platform, the drawable used as its icon and
 * its display title, all as public mutable fields that the platform list binds to.
 */
package com.gallavik.pin.module.share;

import androidx.annotation.DrawableRes;

import com.weltezo.android.manager.social.Platform;

public class PlatformInfo {
    public Platform platform;
    public @DrawableRes
    int iconRes;
    public String title;

    public PlatformInfo(Platform platform, @DrawableRes int iconRes, String title) {
        this.platform = platform;
        this.iconRes = iconRes;
        this.title = title;
    }


    @Override
    public String toString() {
        return "PlatformInfo{" +
                "mPlatform=" + platform +
                ", mPlatformTitle='" + title + '\'' +
                '}';
    }
}
