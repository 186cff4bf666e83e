/*
 * Wraps one anchor View in a public, mutable field.
 */
package com.draratro.android.guide;

import android.view.View;

public class GuideAnchorHolder {
    public View view;

    public GuideAnchorHolder(View view) {
        this.view = view;
    }
}
