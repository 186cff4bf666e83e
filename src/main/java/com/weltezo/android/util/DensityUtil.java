package com.weltezo.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.draratro.android.app.AppContext;

/**
 * 尺寸/屏幕工具类. Sizes are read from the application's resources, so the static helpers work
 * without a context.
 */
public class DensityUtil {

    /**
     * A keyboard reported lower than this (150dp) is taken as closed, e.g. the bar of a hardware
     * keyboard or a floating candidate view.
     */
    private static final float KEYBOARD_MIN_HEIGHT_DP = 150f;

    /**
     * Screens longer than 16:9 (height/width above 1.86) count as long screens.
     */
    private static final float LONG_SCREEN_RATIO = 1.86f;

    private static DisplayMetrics getDisplayMetrics() {
        Context context = AppContext.getContext();
        if (context != null) {
            return context.getResources().getDisplayMetrics();
        }
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * dp to px, rounded to the nearest pixel: 1.5dp at density 3 gives 5px (4.5 rounds up).
     */
    public static int dp2px(float dp) {
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dp2px(dp);
    }

    public static int dp(float dp) {
        return dp2px(dp);
    }

    public static int px2dp(int px) {
        return (int) (px / getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int getDisplayWidth() {
        return getScreenWidth();
    }

    /**
     * Height of the area apps can use, without the navigation bar.
     */
    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * Full physical size of the display, navigation bar and cut-outs included.
     */
    public static int getScreenRealWidth() {
        Point size = getRealSize();
        return size != null ? size.x : getScreenWidth();
    }

    public static int getScreenRealHeight() {
        Point size = getRealSize();
        return size != null ? size.y : getScreenHeight();
    }

    private static Point getRealSize() {
        Context context = AppContext.getContext();
        if (context == null) {
            return null;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return null;
        }
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point;
    }

    /**
     * Height left for page content: the screen height without the status bar.
     */
    public static int getContentHeight() {
        return getScreenHeight() - getStatusBarHeight();
    }

    public static boolean isLongScreen() {
        int width = getScreenRealWidth();
        int height = getScreenRealHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        return Math.max(width, height) * 1f / Math.min(width, height) > LONG_SCREEN_RATIO;
    }

    /**
     * The status bar height of the activity's window when it is laid out, else the system
     * dimension.
     */
    public static int getStatusBarHeight(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            Rect frame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            if (frame.top > 0) {
                return frame.top;
            }
        }
        return getStatusBarHeight();
    }

    private static int getStatusBarHeight() {
        Context context = AppContext.getContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return res.getDimensionPixelSize(resId);
        }
        return 0;
    }

    public static int getKeyboardMinHeight(Context context) {
        float density = context != null ? context.getResources().getDisplayMetrics().density
                : getDisplayMetrics().density;
        return (int) (KEYBOARD_MIN_HEIGHT_DP * density + 0.5f);
    }
}
