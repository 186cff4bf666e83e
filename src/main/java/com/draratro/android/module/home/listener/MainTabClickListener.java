package com.draratro.android.module.home.listener;

/**
 * A page that reacts to a tap on its tab while it is already shown (e.g. scrolls back to top).
 */
public interface MainTabClickListener {

    void onTabClick();
}
