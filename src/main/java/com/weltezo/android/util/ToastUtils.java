/*
 * Shows toasts from any thread while keeping only the latest toast from this class on screen.
 * Public methods drop blank text first. They then run the display step directly when already on
 * the main thread, or hand it to AppContext.post otherwise. Each display step cancels the toast
 * held in sToast, then creates and shows a new one with the application context.
 */
package com.weltezo.android.util;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.MainThread;

import com.draratro.android.app.AppContext;

/**
 * Toast工具类
 */
public class ToastUtils {

    private static Toast sToast;

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @MainThread
    private static void showToast(int resId, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(AppContext.getContext(), resId, duration);
        sToast.show();
    }

    @MainThread
    private static void showToast(String text, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(AppContext.getContext(), text, duration);
        sToast.show();
    }


    public static void showShort(final String s) {
        if (isBlank(s)) {
            return;
        }
        Runnable runnable = () -> showShortInternal(s);
        if (isMainThread()) { // keep serial
            runnable.run();
        } else {
            AppContext.post(runnable);
        }

    }

    private static void showShortInternal(String s) {
        showToast(s, Toast.LENGTH_SHORT);
    }

    /**
     * There is no blank check here, since the message comes from a string resource id.
     */
    public static void showShortRes(final int messageResId) {
        Runnable runnable = () -> showShortResInternal(messageResId);
        if (isMainThread()) { // keep serial
            runnable.run();
        } else {
            AppContext.post(runnable);
        }
    }

    private static void showShortResInternal(int messageResId) {
        showToast(messageResId, Toast.LENGTH_SHORT);
    }

    public static void showLong(final String s) {
        if (isBlank(s)) {
            return;
        }

        Runnable runnable = () -> showLongInternal(s);
        if (isMainThread()) { // keep serial
            runnable.run();
        } else {
            AppContext.post(runnable);
        }

    }

    private static void showLongInternal(String s) {
        showToast(s, Toast.LENGTH_LONG);
    }

    /**
     * True only for a non-null string of whitespace. null is not blank here, so showShort(null)
     * goes on to Toast.makeText.
     */
    private static boolean isBlank(String s) {
        return s != null && TextUtils.isEmpty(s.trim());
    }

}
