/*
 * Holds one target View in a public field set by the constructor.
 */
package com.draratro.android.guide;

import android.view.View;

public class GuideTargetHolder {
    public View view;

    public GuideTargetHolder(View view) {
        this.view = view;
    }
}
