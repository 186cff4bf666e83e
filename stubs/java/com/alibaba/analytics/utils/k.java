// Stand-in for the UT analytics string helper under its shrunk name: k.a(s) is true when s has
// text (not null and not empty).
package com.alibaba.analytics.utils;

public class k {

    public static boolean a(String s) {
        return s != null && s.length() > 0;
    }
}
