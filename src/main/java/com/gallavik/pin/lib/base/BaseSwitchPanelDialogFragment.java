/*
 * Gives a dialog fragment the same keyboard and panel swap, using a placeholder view that holds
 * the keyboard's space while the keyboard is open. The dialog window adjusts nothing for the
 * keyboard, so the KeyboardHeightProvider reports heights and both the placeholder and the panel
 * are sized to them. showPanel hides the keyboard and shows the panel in place of the placeholder,
 * and hidePanel does the reverse. A keyboard that closes while the placeholder is visible
 * dismisses the whole dialog. onDismiss stops the provider and releases it.
 */
package com.gallavik.pin.lib.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.R;

/**
 * SwitchPanel
 * 如果页面的编辑框下方有一个按钮面板,点击这个按钮面板则要隐藏键盘,当再次点击键盘时又要把面板隐藏
 */

public abstract class BaseSwitchPanelDialogFragment<T extends BaseViewModel> extends WeltezoBaseDialogFragment<T>
        implements KeyboardHeightProvider.KeyboardHeightObserver {

    protected EditText mEtContent;
    protected View mPanelLayout;
    private KeyboardHeightProvider mKeyboardHeightProvider;
    /**
     * A blank view sized to the keyboard height; it is visible in keyboard mode and gone while the
     * panel shows.
     */
    private View mPlaceHolder;


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEtContent = getEditText();
        mPanelLayout = getPanelLayout();
        mPlaceHolder = getPlaceHolder();
        KeyboardUtils.showKeyboardDelayed(mEtContent, getActivity());
        mKeyboardHeightProvider = new KeyboardHeightProvider(getActivity());
        mKeyboardHeightProvider.setKeyboardHeightObserver(this);
        // The provider start is posted on the edit box; onDismiss removes this callback, and the
        // runnable also checks for null because onDismiss clears the provider.
        mEtContent.post(startKeyboardProviderRunnable);
        // Both views start hidden; the first keyboard height above the minimum sizes them and
        // makes the placeholder visible.
        mPlaceHolder.setVisibility(View.GONE);
        mPanelLayout.setVisibility(View.GONE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing or panning, so the placeholder
        // has to supply the space instead.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.SwitchPanelDialogStyle;
    }

    abstract protected EditText getEditText();

    abstract protected View getPanelLayout();

    abstract protected View getPlaceHolder();

    protected boolean isPanelShowing() {
        return mPanelLayout.isShown();
    }

    /**
     * @param keepDialog 是否改变为键盘模式
     */
    protected void hidePanel(boolean keepDialog) {
        // hidePanel(false) only swaps the views; hidePanel(true) also raises the keyboard.
        if (keepDialog) {
            KeyboardUtils.showKeyboard(mEtContent);
        }
        mPanelLayout.setVisibility(View.GONE);
        // The placeholder becomes visible whatever the flag, so a later keyboard-closed callback
        // will dismiss the dialog.
        mPlaceHolder.setVisibility(View.VISIBLE);
        onSwitch(false);
    }

    protected void showPanel() {
        KeyboardUtils.hideKeyboard(mEtContent);
        mPanelLayout.setVisibility(View.VISIBLE);
        mPlaceHolder.setVisibility(View.GONE);
        onSwitch(true);
    }

    protected void onSwitch(boolean show) {

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        mEtContent.removeCallbacks(startKeyboardProviderRunnable);
        mKeyboardHeightProvider.close();
        mKeyboardHeightProvider = null;
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        AppLogger.debug("-----onKeyboardHeightChanged = %d", height);
        // For example, a height of 800 above the minimum gives both views 800 px and enters
        // keyboard mode. A height at or below the minimum means the keyboard closed: with the
        // placeholder visible the dialog is dismissed, while with the panel shown the placeholder
        // is GONE and nothing happens.
        if (height > DensityUtil.getKeyboardMinHeight(getContext())) {
            setPlaceHolderHeight(height);
            setPanelHeight(height);
            hidePanel(true);
        } else if (mPlaceHolder.getVisibility() == View.VISIBLE) {
            dismissAllowingStateLoss();
        }

    }

    private void setPlaceHolderHeight(int height) {
        if (mPlaceHolder == null) return;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPlaceHolder.getLayoutParams();
        AppLogger.debug("-----mPlaceHolder height = %d", layoutParams.height);
        // Skips setLayoutParams, and so the relayout, when the height is unchanged.
        if (layoutParams.height != height) {
            layoutParams.height = height;
            mPlaceHolder.setLayoutParams(layoutParams);
        }
    }

    private void setPanelHeight(int height) {
        if (mPanelLayout == null) return;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPanelLayout.getLayoutParams();
        AppLogger.debug("------mPanelLayout height = %d", layoutParams.height);
        if (layoutParams.height != height) {
            layoutParams.height = height;
            mPanelLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Checks for null because onDismiss sets the provider to null.
     */
    Runnable startKeyboardProviderRunnable = new Runnable() {
        @Override
        public void run() {
            if (mKeyboardHeightProvider != null) {
                mKeyboardHeightProvider.start();
            }
        }
    };

}
