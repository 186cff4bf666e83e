package com.draratro.android.module.home.listener;

/**
 * A tab fragment of the main page that is told when the main page shows or hides it.
 */
public interface MainFragmentSwitchListener {

    void onSwitchShow();

    void onSwitchHide();
}
