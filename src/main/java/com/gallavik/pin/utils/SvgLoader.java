/*
 * Loads an SVG from a local file path, optionally swapping a colour string before parsing. Returns
 * null when the path does not end in "svg" or parsing fails.
 */
package com.gallavik.pin.utils;

import android.text.TextUtils;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.weltezo.android.util.FileUtils;

import java.io.File;

public class SvgLoader {

    public static boolean isSvgPath(String iconUrl) {
        // The suffix test is case-sensitive and needs no dot, so "a.SVG" fails and "asvg" passes.
        return !TextUtils.isEmpty(iconUrl) && iconUrl.endsWith("svg");
    }

    public static SVG load(String svgPath, String colorPat, String colorVal) {
        if (!isSvgPath(svgPath)) {
            return null;
        }
        try {
            String str = FileUtils.readText(new File(svgPath));
            if (!TextUtils.isEmpty(colorPat) && !TextUtils.isEmpty(colorVal)) {
                // replaceAll reads colorPat as a regex and colorVal as a replacement string; the
                // lower- and upper-case passes also catch hex colours written in the other case.
                str = str.replaceAll(colorPat, colorVal);
                str = str.replaceAll(colorPat.toLowerCase(), colorVal);
                str = str.replaceAll(colorPat.toUpperCase(), colorVal);
            }
            return SVG.getFromString(str);
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
