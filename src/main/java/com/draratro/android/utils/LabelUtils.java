/*
 * Maps numeric content type ids to Chinese display text and builds a default comma-separated id
 * list. getLabel and getTypeName read separate tables and return an empty string for ids they do
 * not know.
 */
package com.draratro.android.utils;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.List;

public class LabelUtils {

    private static SparseArray<String> LABELS = new SparseArray<>();
    static {
        LABELS.put(7, "发布了瞬间");
        LABELS.put(11,"发起了投票");
        LABELS.put(13, "发布了心情");
        LABELS.put(14,"发布了课程");
    }

    private static List<Integer> defaultIds() {
        return Arrays.asList(7, 13, 14, 8, 15, 16, 17, 21, 5, 20, 23);
    }

    public static String getLabel(int id) {
        // Ids with no entry, e.g. 8, return "" instead of null.
        return LABELS.get(id, "");
    }

    public static String joinIds(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            sb.append(id).append(",");
        }
        // Drops the trailing comma, so getIdsString gives "7,13,14,8,15,16,17,21,5,20,23"; an
        // empty list makes the end index -1 and substring throws StringIndexOutOfBoundsException.
        return sb.substring(0, sb.length() - 1);
    }

    public static String getIdsString() {
        return joinIds(defaultIds());
    }

    public static String getTypeName(int type) {
        String typeName = "";
        switch (type) {
            case 5:
                typeName = "话题";
                break;
            case 14:
                typeName = "课程";
                break;
            case 7:
                typeName = "瞬间";
                break;
            case 23:
                typeName = "评测";
                break;
        }
        return typeName;
    }
}
