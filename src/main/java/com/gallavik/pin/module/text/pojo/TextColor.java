/*
 * One selectable text colour, held as an ARGB int, which starts unselected.
 */
package com.gallavik.pin.module.text.pojo;

import androidx.annotation.ColorInt;

public class TextColor {

    @ColorInt
    public int textColor;
    public boolean selected;

    public TextColor(int textColor) {
        this.textColor = textColor;
        this.selected = false;
    }

}
