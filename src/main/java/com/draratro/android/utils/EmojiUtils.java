/*
 * Maps bracketed text shortcuts to bundled emoji images and measures how long text looks on
 * screen. A static map is filled at class load, pointing each shortcut to
 * "emoji/expression_N.png". getEmojiPath looks up one shortcut, and getAllEmojis copies the map in
 * order for a picker. toAssetUrl turns a relative path into a loadable asset URL.
 * countDisplayLength builds on countEmoji and on a shortcut regex from a separate EmojiUtils
 * class, so that each recognised shortcut counts as one character.
 */
package com.draratro.android.utils;

import android.text.TextUtils;

import com.vdurmont.emoji.EmojiParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class EmojiUtils {

    /**
     * Public and mutable, so any caller can add or replace shortcuts. getEmojiPath, getAllEmojis
     * and countDisplayLength all read this same map. LinkedHashMap keeps insertion order, so
     * entries come back in the order they are put below, expression_1 through expression_105.
     */
    public static LinkedHashMap<String, String> emojiMap = new LinkedHashMap<>();

    static {
        // Keys include the square brackets, so a lookup must pass the whole token such as "[哭]",
        // not the bare word. Values are relative to the assets folder; pass them through
        // toAssetUrl before loading.
        emojiMap.put("[白眼]", toEmojiPath("expression_1.png"));
        emojiMap.put("[鄙视]", toEmojiPath("expression_2.png"));
        emojiMap.put("[便便]", toEmojiPath("expression_3.png"));
        emojiMap.put("[大笑]", toEmojiPath("expression_4.png"));
        emojiMap.put("[低落]", toEmojiPath("expression_5.png"));
        emojiMap.put("[盯]", toEmojiPath("expression_6.png"));
        emojiMap.put("[放松]", toEmojiPath("expression_7.png"));
        emojiMap.put("[飞吻]", toEmojiPath("expression_8.png"));
        emojiMap.put("[尴尬]", toEmojiPath("expression_9.png"));
        emojiMap.put("[高兴]", toEmojiPath("expression_10.png"));
        emojiMap.put("[鬼脸]", toEmojiPath("expression_11.png"));
        emojiMap.put("[害羞]", toEmojiPath("expression_12.png"));
        emojiMap.put("[惊恐]", toEmojiPath("expression_13.png"));
        emojiMap.put("[惊讶]", toEmojiPath("expression_14.png"));
        emojiMap.put("[可爱]", toEmojiPath("expression_15.png"));
        emojiMap.put("[可怕]", toEmojiPath("expression_16.png"));
        emojiMap.put("[哭]", toEmojiPath("expression_17.png"));
        emojiMap.put("[酷]", toEmojiPath("expression_18.png"));
        emojiMap.put("[冷漠]", toEmojiPath("expression_19.png"));
        emojiMap.put("[难受]", toEmojiPath("expression_20.png"));
        emojiMap.put("[呕吐]", toEmojiPath("expression_21.png"));
        emojiMap.put("[撇嘴]", toEmojiPath("expression_22.png"));
        emojiMap.put("[气愤]", toEmojiPath("expression_23.png"));
        emojiMap.put("[亲亲]", toEmojiPath("expression_24.png"));
        emojiMap.put("[生病]", toEmojiPath("expression_25.png"));
        emojiMap.put("[生气]", toEmojiPath("expression_26.png"));
        emojiMap.put("[失望]", toEmojiPath("expression_27.png"));
        emojiMap.put("[思考]", toEmojiPath("expression_28.png"));
        emojiMap.put("[偷笑]", toEmojiPath("expression_29.png"));
        emojiMap.put("[吐舌]", toEmojiPath("expression_30.png"));
        emojiMap.put("[微笑]", toEmojiPath("expression_31.png"));
        emojiMap.put("[微笑倒]", toEmojiPath("expression_32.png"));
        emojiMap.put("[无语]", toEmojiPath("expression_33.png"));
        emojiMap.put("[捂耳朵]", toEmojiPath("expression_34.png"));
        emojiMap.put("[捂眼]", toEmojiPath("expression_35.png"));
        emojiMap.put("[捂嘴]", toEmojiPath("expression_36.png"));
        emojiMap.put("[喜欢]", toEmojiPath("expression_37.png"));
        emojiMap.put("[喜极而泣]", toEmojiPath("expression_38.png"));
        emojiMap.put("[笑哭]", toEmojiPath("expression_39.png"));
        emojiMap.put("[嘘]", toEmojiPath("expression_40.png"));
        emojiMap.put("[厌倦]", toEmojiPath("expression_41.png"));
        emojiMap.put("[眨眼]", toEmojiPath("expression_42.png"));
        emojiMap.put("[龇牙]", toEmojiPath("expression_43.png"));
        emojiMap.put("[嘴馋]", toEmojiPath("expression_44.png"));
        emojiMap.put("[100分]", toEmojiPath("expression_45.png"));
        emojiMap.put("[爱心]", toEmojiPath("expression_46.png"));
        emojiMap.put("[愤怒]", toEmojiPath("expression_47.png"));
        emojiMap.put("[干杯]", toEmojiPath("expression_48.png"));
        emojiMap.put("[红唇]", toEmojiPath("expression_49.png"));
        emojiMap.put("[礼花]", toEmojiPath("expression_50.png"));
        emojiMap.put("[心碎]", toEmojiPath("expression_51.png"));
        emojiMap.put("[药丸]", toEmojiPath("expression_52.png"));
        emojiMap.put("[道歉男]", toEmojiPath("expression_53.png"));
        emojiMap.put("[道歉女]", toEmojiPath("expression_54.png"));
        emojiMap.put("[扶额男]", toEmojiPath("expression_55.png"));
        emojiMap.put("[扶额女]", toEmojiPath("expression_56.png"));
        emojiMap.put("[举手男]", toEmojiPath("expression_57.png"));
        emojiMap.put("[举手女]", toEmojiPath("expression_58.png"));
        emojiMap.put("[拒绝男]", toEmojiPath("expression_59.png"));
        emojiMap.put("[拒绝女]", toEmojiPath("expression_60.png"));
        emojiMap.put("[跑步男]", toEmojiPath("expression_61.png"));
        emojiMap.put("[跑步女]", toEmojiPath("expression_62.png"));
        emojiMap.put("[牵手闺蜜]", toEmojiPath("expression_63.png"));
        emojiMap.put("[牵手情侣]", toEmojiPath("expression_64.png"));
        emojiMap.put("[亲吻闺蜜]", toEmojiPath("expression_65.png"));
        emojiMap.put("[亲吻情侣]", toEmojiPath("expression_66.png"));
        emojiMap.put("[耸肩男]", toEmojiPath("expression_67.png"));
        emojiMap.put("[耸肩女]", toEmojiPath("expression_68.png"));
        emojiMap.put("[跳舞]", toEmojiPath("expression_69.png"));
        emojiMap.put("[同意男]", toEmojiPath("expression_70.png"));
        emojiMap.put("[同意女]", toEmojiPath("expression_71.png"));
        emojiMap.put("[666]", toEmojiPath("expression_72.png"));
        emojiMap.put("[比心]", toEmojiPath("expression_73.png"));
        emojiMap.put("[得意]", toEmojiPath("expression_74.png"));
        emojiMap.put("[鼓掌]", toEmojiPath("expression_75.png"));
        emojiMap.put("[挥手]", toEmojiPath("expression_76.png"));
        emojiMap.put("[击掌]", toEmojiPath("expression_77.png"));
        emojiMap.put("[恳求]", toEmojiPath("expression_78.png"));
        emojiMap.put("[强壮]", toEmojiPath("expression_79.png"));
        emojiMap.put("[拳头]", toEmojiPath("expression_80.png"));
        emojiMap.put("[一点点]", toEmojiPath("expression_81.png"));
        emojiMap.put("[赞]", toEmojiPath("expression_82.png"));
        emojiMap.put("[ok]", toEmojiPath("expression_83.png"));
        emojiMap.put("[狗]", toEmojiPath("expression_84.png"));
        emojiMap.put("[鸡]", toEmojiPath("expression_85.png"));
        emojiMap.put("[考拉]", toEmojiPath("expression_86.png"));
        emojiMap.put("[兔子]", toEmojiPath("expression_87.png"));
        emojiMap.put("[猪]", toEmojiPath("expression_88.png"));
        emojiMap.put("[爆米花]", toEmojiPath("expression_89.png"));
        emojiMap.put("[蛋糕]", toEmojiPath("expression_90.png"));
        emojiMap.put("[恶魔]", toEmojiPath("expression_91.png"));
        emojiMap.put("[口红]", toEmojiPath("expression_92.png"));
        emojiMap.put("[礼物]", toEmojiPath("expression_93.png"));
        emojiMap.put("[南瓜]", toEmojiPath("expression_94.png"));
        emojiMap.put("[气球]", toEmojiPath("expression_95.png"));
        emojiMap.put("[巧克力]", toEmojiPath("expression_96.png"));
        emojiMap.put("[圣诞老人]", toEmojiPath("expression_97.png"));
        emojiMap.put("[圣诞树]", toEmojiPath("expression_98.png"));
        emojiMap.put("[睡觉]", toEmojiPath("expression_99.png"));
        emojiMap.put("[太阳]", toEmojiPath("expression_100.png"));
        emojiMap.put("[洗澡]", toEmojiPath("expression_101.png"));
        emojiMap.put("[学习]", toEmojiPath("expression_102.png"));
        emojiMap.put("[音乐]", toEmojiPath("expression_103.png"));
        emojiMap.put("[月亮]", toEmojiPath("expression_104.png"));
        emojiMap.put("[月牙]", toEmojiPath("expression_105.png"));
    }

    /**
     * For example, "expression_4.png" becomes "emoji/expression_4.png".
     */
    private static String toEmojiPath(String name) {
        return "emoji/" + name;
    }

    public static String toAssetUrl(String path) {
        return "file:///android_asset/" + path;
    }

    /**
     * Returns "" for null or empty input, but null for non-empty text that is not a key. Callers
     * should therefore test the result with TextUtils.isEmpty, as countDisplayLength does.
     */
    public static String getEmojiPath(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        //客户端处理“大小”和“大笑”冲突，“大笑”优先
        if ("[大小]".equals(text)) {
            // Repeats the same path as the "[大笑]" entry rather than reading it from the map, so
            // editing that entry does not change this mapping.
            return toEmojiPath("expression_4.png");
        }
        return emojiMap.get(text);
    }

    /**
     * Builds a new list on every call, so callers can reorder or trim it without touching
     * emojiMap.
     */
    public static List<EmojiEntry> getAllEmojis() {
        List<EmojiEntry> entries = new ArrayList<>();
        for (Map.Entry<String, String> entry : emojiMap.entrySet()) {
            entries.add(new EmojiEntry(entry.getKey(), entry.getValue()));
        }
        return entries;
    }

    /**
     * Counts each Unicode emoji that EmojiParser finds as one, then adds the char length of
     * everything else. For example, "hi😀" gives 1 + 2 = 3, even though the emoji takes two chars.
     */
    public static int countEmoji(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        List<String> shortCutList = EmojiParser.extractEmojis(text);
        int shortCutCount = shortCutList.size();
        int actualEmojiCount = EmojiParser.removeAllEmojis(text).length();
        return shortCutCount + actualEmojiCount;
    }

    /**
     * Starts from countEmoji, where bracket shortcuts are plain text counted char by char, then
     * shrinks each known shortcut to one. Example: for "好[微笑]", countEmoji gives 1 + 4 = 5; the
     * match "[微笑]" has length 4, so the result is 5 − 4 + 1 = 2.
     */
    public static int countDisplayLength(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        int emojiCount = countEmoji(text);
        Matcher m = com.weltezo.android.util.EmojiUtils.emojiPattern.matcher(text);
        while (m.find()) {
            String shortCut = m.group();
            String path = getEmojiPath(shortCut);
            // A token the regex matches but the map lacks gets null here and keeps its full char
            // length. "[大小]" counts as known through the special case in getEmojiPath.
            if (!TextUtils.isEmpty(path)) {
                emojiCount = emojiCount - shortCut.length() + 1;
            }
        }
        return emojiCount;
    }


    /**
     * Read-only pair of a shortcut and its asset-relative path, as produced by getAllEmojis; pass
     * assetPath through toAssetUrl to load the image.
     */
    public static class EmojiEntry {
        private String text;
        private String assetPath;

        public EmojiEntry(String text, String assetPath) {
            this.text = text;
            this.assetPath = assetPath;
        }

        public String getText() {
            return text;
        }

        public String getAssetPath() {
            return assetPath;
        }
    }
}
