/*
 * Holds one overlay View in a public field set by the constructor.
 */
package com.draratro.android.guide;

import android.view.View;

public class GuideOverlayHolder {
    public View view;

    public GuideOverlayHolder(View view) {
        this.view = view;
    }
}
