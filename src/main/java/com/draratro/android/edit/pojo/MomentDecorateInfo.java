/*
 * Holds theme and sticker entries as lists of untyped key-value maps; toString prints both lists.
 */
package com.draratro.android.edit.pojo;

import java.util.List;
import java.util.Map;

public class MomentDecorateInfo {

    /**
     * 主题信息列表
     */
    public List<Map<String, Object>> themeList;

    /**
     * 贴纸信息列表
     */
    public List<Map<String, Object>> stickerList;

    @Override
    public String toString() {
        return "MomentDecorateInfo{" +
                "themeList=" + themeList +
                ", stickerList=" + stickerList +
                '}';
    }
}
