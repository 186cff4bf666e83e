/*
 * Chooses the debug or release application key once, when the class loads.
 */
package com.weltezo.android.manager;

import com.draratro.android.app.AppContext;

public class AppKeys {
    public static final String APP_KEY = AppContext.isDebug() ? "DEBUG_APP_KEY_PLACEHOLDER" : "RELEASE_APP_KEY_PLACEHOLDER";
}
