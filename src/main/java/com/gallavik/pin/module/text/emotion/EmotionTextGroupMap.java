/*
 * Holds one emotion text group per display string. Keys are lowercased on both put and get, so
 * "OK" and "ok" reach the same group. Null and empty keys are passed through unchanged, and
 * HashMap accepts them as ordinary keys.
 */
package com.gallavik.pin.module.text.emotion;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 分组集合表
 * 用于快速查询及管理 Trie 树中的 值(key-value-key)
 * 避免了针对同一个叶子节点的多个值的查询只能用list和遍历查询带来的的性能损耗问题
 */
public class EmotionTextGroupMap {

    private Map<String, EmotionTextGroup> groups = new HashMap<>();

    public EmotionTextGroup getGroup(String text) {
        return groups.get(normalizeKey(text));
    }

    public EmotionTextGroup putGroup(String text, EmotionTextGroup group) {
        return groups.put(normalizeKey(text), group);
    }

    private String normalizeKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }
        return key.toLowerCase();
    }

}
