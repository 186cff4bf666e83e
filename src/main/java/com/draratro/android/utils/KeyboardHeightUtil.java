package com.draratro.android.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import com.weltezo.android.util.SpUtils;

/**
 * Soft keyboard state of an activity, read from the visible frame of its window. The last measured
 * height is kept under "key_keyboard_height" (the key the text panels read); 278dp until one was
 * measured.
 */
public class KeyboardHeightUtil {
    private static final String KEY_KEYBOARD_HEIGHT = "key_keyboard_height";

    private KeyboardHeightUtil() {
    }

    /**
     * Height of the window part the keyboard covers now, 0 when none.
     */
    private static int coveredHeight(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = decorView.getRootView().getHeight();
        if (screenHeight <= 0 || visible.bottom <= 0) {
            return 0;
        }
        int covered = screenHeight - visible.bottom;
        // navigation bar and the like are not a keyboard
        return covered > screenHeight / 4 ? covered : 0;
    }

    public static boolean isKeyboardShowing(Activity activity) {
        return coveredHeight(activity) > 0;
    }

    /**
     * The keyboard height now, or else the last one measured.
     */
    public static int getKeyboardHeight(Activity activity) {
        int height = coveredHeight(activity);
        if (height > 0) {
            SpUtils.putInt(activity, KEY_KEYBOARD_HEIGHT, height);
            return height;
        }
        int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 278,
                activity.getResources().getDisplayMetrics());
        return SpUtils.getInt(activity, KEY_KEYBOARD_HEIGHT, defaultHeight);
    }
}
