/*
 * Helpers for URL checks, whitespace trimming and adding query parameters. appendQueryParam builds
 * on ensureQuerySeparator, which builds on trim.
 */
package com.weltezo.android.util;

import android.text.TextUtils;

public class StringUtils {

    public static boolean isHttpUrl(String url) {
        // Compares an upper-cased prefix, so http and https both match, in any letter case.
        if (url != null && url.toUpperCase().startsWith("HTTP")) {
            return true;
        }
        return false;
    }

    public static String trim(String text) {
        return trimStart(trimEnd(text));
    }

    public static String trimEnd(String src) {
        if (src == null) {
            return null;
        }
        int last = src.length();
        // Character.isWhitespace decides what is stripped, not the rule String.trim uses.
        while (0 < last && Character.isWhitespace(src.charAt(last - 1))) {
            last--;
        }
        return src.substring(0, last);
    }

    public static String trimStart(String src) {
        if (src == null) {
            return null;
        }
        int first = 0;
        int last = src.length();
        while (first < last && Character.isWhitespace(src.charAt(first))) {
            first++;
        }
        return src.substring(first, last);
    }

    /**
     * link="http://xxx/info";改为 link="http://xxx/info?";
     */
    public static String ensureQuerySeparator(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String res = trim(url);
        // With no ? yet, one is added. A URL that already has a query gets & unless it already
        // ends with one, so a?q=2 becomes a?q=2& and a key can follow directly.
        if (!res.contains("?")) {
            res += "?";
        } else if (!res.endsWith("&")) {
            res += "&";
        }
        return res;
    }

    /**
     * link="http://xxx/info";改为 link="http://xxx/info?";
     * link="http://xxx/info?q=2"; 改为link="http://xxx/info?q=2&";
     * 加上key=value
     */
    public static String appendQueryParam(String url, String key, String value) {
        String res = ensureQuerySeparator(url);
        if (TextUtils.isEmpty(res)) {
            return res;
        }
        if (!TextUtils.isEmpty(key)) {
            // An empty key leaves just the separator, and a null value becomes key=. Key and value
            // are added as given.
            res += key + "=" + nullToEmpty(value);
        }
        return res;
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
