/*
 * Reports the soft keyboard height to a single observer. A transparent, zero-width, full-height
 * popup is shown over the activity's content view and is resized by the input method. Each global
 * layout of the popup compares the bottom of its visible frame with the display height, and the
 * difference is the keyboard height. That height is stored per orientation and passed on together
 * with the current orientation. The layout listener is added in the constructor and removed by
 * close.
 */
package com.weltezo.android.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard height with an invisible full-height popup window that is resized
 * by the keyboard (adjustResize): the part of the screen the popup loses is the keyboard.
 * <p>
 * start() shows the popup once the activity window has a token (call it after the content view
 * is attached, e.g. posted); close() dismisses it. The observer gets 0 when the keyboard closes.
 */
public class KeyboardHeightProvider extends PopupWindow {

    /**
     * Called from every layout pass of the popup, changed or not, so the same height can arrive
     * several times in a row.
     */
    public interface KeyboardHeightObserver {
        void onKeyboardHeightChanged(int height, int orientation);
    }

    private final Activity mActivity;
    private final View mPopupView;
    private final View mParentView;
    private KeyboardHeightObserver mObserver;
    private int mKeyboardLandscapeHeight;
    private int mKeyboardPortraitHeight;

    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = this::handleOnGlobalLayout;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        mActivity = activity;
        mPopupView = new View(activity);
        setContentView(mPopupView);

        // Adjust-resize makes the popup's window shrink above the keyboard. Without it the visible
        // frame would not change and the height would stay 0.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Keeps the popup laid out against the input method, so its frame reflects the keyboard.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // This may be null before a content view exists, and start then does nothing.
        mParentView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup from covering any of the screen. Full height is what lets the
        // keyboard show up as lost space.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    public void start() {
        // showAtLocation needs the parent's window token, so this does nothing until the content
        // view is attached.
        if (!isShowing() && mParentView != null && mParentView.getWindowToken() != null
                && !mActivity.isFinishing()) {
            showAtLocation(mParentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        // The observer is cleared first, so no callback arrives while the popup is dismissed.
        mObserver = null;
        mPopupView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        mObserver = observer;
    }

    private void handleOnGlobalLayout() {
        Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        mPopupView.getWindowVisibleDisplayFrame(rect);

        int orientation = getScreenOrientation();
        // For example, a display height of 2000 and a frame bottom of 1200 give 800. With no
        // keyboard the bottom reaches the display height and the result is 0.
        int keyboardHeight = screenSize.y - rect.bottom;

        // A zero or negative difference is reported as 0, meaning the keyboard is closed.
        if (keyboardHeight <= 0) {
            notifyKeyboardHeightChanged(0, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The per-orientation fields are only written here, each time the keyboard is seen
            // open in that orientation.
            mKeyboardPortraitHeight = keyboardHeight;
            notifyKeyboardHeightChanged(mKeyboardPortraitHeight, orientation);
        } else {
            mKeyboardLandscapeHeight = keyboardHeight;
            notifyKeyboardHeightChanged(mKeyboardLandscapeHeight, orientation);
        }
    }

    private int getScreenOrientation() {
        return mActivity.getResources().getConfiguration().orientation;
    }

    private void notifyKeyboardHeightChanged(int height, int orientation) {
        if (mObserver != null) {
            mObserver.onKeyboardHeightChanged(height, orientation);
        }
    }
}
