/*
 * Wraps SharedPreferences. Each call opens the file named by the static sharedPrefsName in private
 * mode, then either reads one key with a default or writes one key through commit. Writes are
 * synchronous and return whether commit succeeded. Two String overloads take the file name as an
 * argument instead.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SpUtils {

    /**
     * Public and mutable, so reassigning it redirects every later call that does not pass its own
     * file name.
     */
    public static String sharedPrefsName = "weltezo";

	public static boolean putString(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit writes on the calling thread before returning, unlike apply, and that is why a
		// boolean result is available.
		return editor.commit();
	}

	public static String getString(Context context, String key) {
		return getString(context, key, null);
	}

	public static String getString(Context context, String key, String defValue) {
		SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
    }

    /**
     * The parameter hides the static field here. An empty name writes nothing and returns false.
     */
    public static boolean putString(Context context, String sharedPrefsName, String key, String value) {
        if (TextUtils.isEmpty(sharedPrefsName)) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static String getString(Context context, String sharedPrefsName, String key, String defValue) {
        if (TextUtils.isEmpty(sharedPrefsName)) {
            // An empty file name returns null, not defValue.
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

	public static boolean putInt(Context context, String key, int value) {
		SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public static int getInt(Context context, String key) {
		// A missing key reads as -1 here, while increaseInt starts from 0.
		return getInt(context, key, -1);
	}

	public static void increaseInt(Context context,String key){
		// The default of 0 means the first call on a missing key stores 1. The read and the write
		// are separate preference calls.
		int preCount = getInt(context, key, 0);
		preCount += 1;
		putInt(context, key, preCount);
	}

	public static int getInt(Context context, String key, int defValue) {
		SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return sp.getInt(key, defValue);
	}

	public static boolean putLong(Context context, String key, long value) {
		SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	public static long getLong(Context context, String key, long defValue) {
		SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return sp.getLong(key, defValue);
	}

	public static boolean putBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return sp.getBoolean(key, defValue);
	}

	/**
	 * Removing a key that is absent still returns true when commit succeeds.
	 */
	public static boolean remove(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		return editor.commit();
	}
}
