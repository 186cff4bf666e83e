/*
 * Swaps an activity between the soft keyboard and a custom panel under an edit box, and keeps the
 * content container from jumping while one replaces the other. onCreate gets the edit box, content
 * container and panel from the subclass, opens the keyboard and starts a KeyboardHeightProvider
 * whose callbacks switch back to keyboard mode. showPanel hides the keyboard, sizes the panel to
 * the last keyboard height and locks the container to a fixed height. hidePanel either reopens the
 * keyboard with the container pinned to the panel's top edge, or simply drops the panel.
 * unlockContainerHeightDelayed ends each switch by restoring weight 1 and hiding the panel, and
 * subclasses hear every switch through onSwitch.
 */
package com.gallavik.pin.lib.base;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.draratro.android.app.AppContext;
import com.draratro.android.utils.KeyboardHeightUtil;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.statusbar.util.StatusBarUtil;

/**
 * SwitchPanel
 * 如果页面的编辑框下方有一个按钮面板,点击这个按钮面板则要隐藏键盘,当再次点击键盘时又要把面板隐藏
 */
public abstract class BaseSwitchPanelActivity<T extends BaseViewModel> extends WeltezoBaseActivity<T>
        implements KeyboardHeightProvider.KeyboardHeightObserver {

    protected EditText mEtContent;
    protected View mPanelLayout;
    protected LinearLayout mContentContainer;
    /**
     * One transition, shared with the panel's parent; showPanel changes its duration so the panel
     * animates only when it takes the place of a visible keyboard.
     */
    private final LayoutTransition mTransition = new LayoutTransition();
    /**
     * The keyboard height last read in showPanel, used as the panel height and to work out the
     * locked container height.
     */
    protected int mKeyboardHeight;
    /**
     * Set once adaptSystemUI has run; hidePanel then subtracts the status bar height when it pins
     * the container.
     */
    private boolean isAdaptSystemUI;
    private KeyboardHeightProvider mKeyboardHeightProvider;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEtContent = getEditText();
        mContentContainer = getContentContainer();
        mPanelLayout = getPanelLayout();
        ((ViewGroup) mPanelLayout.getParent()).setLayoutTransition(mTransition);
        KeyboardUtils.showKeyboard(mEtContent);
        // The unlock waits 200 ms so the keyboard has time to open before the container goes back
        // to weight 1 and the panel to GONE.
        AppContext.postDelayedIfViewAttached(mEtContent, this::unlockContainerHeightDelayed, 200L);
        mKeyboardHeightProvider = new KeyboardHeightProvider(this);
        mKeyboardHeightProvider.setKeyboardHeightObserver(this);
        // The provider is started from a decor-view post, so it runs after the current layout
        // pass; onDestroy closes it.
        getWindow().getDecorView().post(() -> mKeyboardHeightProvider.start());
    }

    protected abstract LinearLayout getContentContainer();

    protected abstract EditText getEditText();

    protected abstract View getPanelLayout();

    /**
     * isShown is true only when the panel and all of its ancestors are visible and attached to a
     * window.
     */
    protected boolean isPanelShowing() {
        return mPanelLayout.isShown();
    }

    @Override
    protected void adaptSystemUI() {
        super.adaptSystemUI();
        isAdaptSystemUI = true;
    }

    /**
     * @param isShowKeyboard 是否显示键盘
     */
    protected void hidePanel(boolean isShowKeyboard) {
        // When the panel is not showing, nothing happens and onSwitch is not called.
        if (mPanelLayout.isShown()) {
            if (isShowKeyboard) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentContainer.getLayoutParams();
                if (isAdaptSystemUI) {
                    // Pins the container to the panel's top edge so it does not grow while the
                    // keyboard slides in; for example, a panel top of 1500 px and a 60 px status
                    // bar give a 1440 px container.
                    layoutParams.height = mPanelLayout.getTop() - StatusBarUtil.getStatusBarHeight(this);
                } else {
                    layoutParams.height = mPanelLayout.getTop();
                }
                // Weight 0 makes the LinearLayout use the fixed height instead of handing out the
                // leftover space.
                layoutParams.weight = 0;
                KeyboardUtils.showKeyboard(mEtContent);
                AppContext.postDelayedIfViewAttached(mEtContent, this::unlockContainerHeightDelayed, 200L);
            } else {
                // On the Back path no keyboard is coming, so the container is unlocked at once and
                // not after a delay.
                mPanelLayout.setVisibility(View.GONE);
                unlockContainerHeightDelayed();
            }
            onSwitch(false);
        }
    }

    protected void showPanel() {
        // The panel animates only when the keyboard is showing, that is, when the panel takes the
        // keyboard's place.
        showPanel(KeyboardHeightUtil.isKeyboardShowing(this));
    }

    protected void showPanel(boolean isEmotion) {
        if (isEmotion) {
            mTransition.setDuration(200L);
        } else {
            mTransition.setDuration(0L);
        }
        // Giving the panel the keyboard's height keeps the layout looking the same after the swap.
        mKeyboardHeight = KeyboardHeightUtil.getKeyboardHeight(this);
        KeyboardUtils.hideKeyboard(mEtContent);
        ViewGroup.LayoutParams layoutParams = mPanelLayout.getLayoutParams();
        layoutParams.height = mKeyboardHeight;
        mPanelLayout.setVisibility(View.VISIBLE);
        // Stops the soft keyboard from popping up again over the panel.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // For example, a 2000 px screen, an 800 px keyboard and a 60 px status bar lock the
        // container at 1140 px, just above the panel.
        lockContainerHeight(DensityUtil.getScreenHeight() - mKeyboardHeight - StatusBarUtil.getStatusBarHeight(this));
        onSwitch(true);
    }

    /**
     * 父容器高度锁定
     *
     * @param height 容器高度
     */
    private void lockContainerHeight(int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentContainer.getLayoutParams();
        layoutParams.height = height;
        layoutParams.weight = 0;
    }

    /**
     * Despite its name this runs at once; the callers add the delay by posting it.
     */
    private void unlockContainerHeightDelayed() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mContentContainer.getLayoutParams();
        layoutParams.weight = 1;
        mPanelLayout.setVisibility(View.GONE);
    }

    /**
     * 如果点击返回键的时候，检测到键盘替换区域显示了，先取消键盘替换区域的显示
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_UP of Back is consumed while the panel shows; the ACTION_DOWN still goes
        // to super.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && isPanelShowing()) {
            hidePanel(false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    protected void onSwitch(boolean show) {
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // Heights at or below the minimum count as no keyboard and are ignored; hidePanel(true)
        // does nothing unless the panel is showing.
        if (height > DensityUtil.getKeyboardMinHeight(this)) {
            hidePanel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the provider started in onCreate.
        mKeyboardHeightProvider.close();
    }

}
