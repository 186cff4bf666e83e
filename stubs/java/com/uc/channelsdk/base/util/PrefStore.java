// Stand-in for the UC channel SDK: its SharedPreferences (install state, active times).
package com.uc.channelsdk.base.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefStore {

    private static PrefStore sInstance;

    public final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    private PrefStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("channel_sdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static synchronized PrefStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefStore(context);
        }
        return sInstance;
    }

    /** 0 when not stored. */
    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        editor.putLong(key, value).apply();
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }
}
