/*
 * Gives the "img" subfolder of the app cache directory without creating it.
 */
package com.gallavik.pin.module.edit.poster.effect;

import com.draratro.android.app.AppContext;

import java.io.File;

public class EffectCacheDir {

    public static File getImageDir() {
        return new File(AppContext.getContext().getCacheDir(), "img");
    }

}
