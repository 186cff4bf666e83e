/*
 * Appends the sweetness to text in a fixed format, leaving text unchanged when sweetness is zero.
 */
package com.draratro.android.module.sweetness;

import java.util.Locale;

public class SweetnessFormatter {

    public static String appendSweetness(String text, int sweetness) {
        if (sweetness == 0) {
            return text;
        }
        return String.format(Locale.CHINA, "%s,甜度+%d", text, sweetness);
    }
}
