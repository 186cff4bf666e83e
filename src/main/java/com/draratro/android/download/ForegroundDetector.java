package com.draratro.android.download;

/**
 * Tells whether the app is in the foreground and when that changes (download engines wait for
 * the state they run in).
 */
public interface ForegroundDetector {

    interface Listener {
        void onAppForeground();

        void onAppBackground();
    }

    boolean isAppForeground();

    void addListener(Listener listener);
}
