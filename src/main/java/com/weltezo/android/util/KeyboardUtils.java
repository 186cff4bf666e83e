/*
 * Shows and hides the soft keyboard through InputMethodManager, either for a given EditText or
 * View or for whichever view holds focus in an Activity. The EditText and Activity variants skip
 * work on null input and swallow failures from the input service, but the View overloads have no
 * such guard. showKeyboardDelayed defers the show by 100 ms through AppContext.
 */
package com.weltezo.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.draratro.android.app.AppContext;

public class KeyboardUtils {

    public static void showKeyboard(EditText et, Context context, int flag) {
        // Focus comes before the request because showSoftInput acts on the view that is to receive
        // input. With a null context only the focus change happens.
        et.requestFocus();
        if (context != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, flag); // 显示输入法
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 延迟100ms后弹起软键盘
     */
    public static void showKeyboardDelayed(EditText et, Context context) {
        if (et == null) return;
        // A null context is passed along and results only in a focus request.
        AppContext.postDelayed(() -> showKeyboardNow(et, context), 100L);
    }

    private static void showKeyboardNow(EditText et, Context context) {
        showKeyboard(et, context);
    }

    /**
     * Show keyboard.
     */
    public static void showKeyboard(EditText et, Context context) {
        showKeyboard(et, context, 0);
    }

    public static void hideKeyboard(EditText et, Context context) {
        if (et == null || context == null) {
            return;
        }
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        } catch (Throwable e) {
        }
    }

    public static void hideKeyboard(Activity act) {
        if (act == null) return;
        // With no focused view there is no window token to hide against, so nothing is done.
        if (act.getCurrentFocus() == null) return;
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open when it was forced open.
            inputMethodManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }


    /**
     * 主动弹起软键盘
     *
     * @param editText the edit text
     */
    public static void showKeyboard(View editText) {
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, 0);
    }

    /**
     * 缩进软键盘
     *
     * @param editText the edit text
     */
    public static void hideKeyboard(View editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
