/*
 * Holds one View in a public field with no constructor, so it starts null.
 */
package com.draratro.android.guide;

import android.view.View;

public class GuideViewHolder {
    public View view;
}
