/*
 * Holds a string plus the emotion-text entries (TextData.EmotionTextMap) laid over character
 * ranges of it, and splits the string into logical units. Each run of digits counts as one unit,
 * as does each run of ASCII letters with at most one following whitespace char; every other char
 * counts alone. setText keeps mLogicalTextNum in step with the text through getTextIndexMap. The
 * add, remove and update methods edit the entry list; getNormalTextIndexMap walks it in list
 * order, so entries must be sorted by index and must not overlap. takeUnitText slices the text
 * using the independent per-unit pieces built by getAllTextIndexMap.
 */
package com.evroza.android.poster.model;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 该类表示含有情绪字的可编辑文本
 */
@SuppressWarnings({"unused"})
public class EmotionEditableText {
    public static final String TAG = EmotionEditableText.class.getSimpleName();
    // setText turns null into an empty string, but the copy constructor leaves this null when
    // given a null source.
    private String text;

    /**
     * 按顺序排列的情绪字列表
     */
    public List<TextData.EmotionTextMap> mEmotionTextMapList;
    /**
     * 文本的逻辑字数：连续的英文或数字算一个单元，其他字符各算一个
     */
    private int mLogicalTextNum;

    /**
     * 例如匹配 "abc 123 def" 匹配结果为 ["abc ", "123", "def"]
     */
    public static final Pattern PATTERN_NUM_OR_ENG = Pattern.compile("\\d+|[a-zA-Z]+\\s?");

    // Copies the text and builds a fresh list of each entry's copy(); a null source returns early,
    // leaving text and the list null.
    public EmotionEditableText(EmotionEditableText emotionEditableText) {
        if (emotionEditableText == null) {
            return;
        }

        setText(emotionEditableText.text);
        mEmotionTextMapList = new ArrayList<>(1);
        List<TextData.EmotionTextMap> emotionTextMapList = emotionEditableText.mEmotionTextMapList;
        if (emotionTextMapList != null) {
            // Entries are added directly, not through addEmotionTextMap, so duplicates in the
            // source are kept.
            for (TextData.EmotionTextMap emotionTextMap : emotionTextMapList) {
                mEmotionTextMapList.add(emotionTextMap.copy());
            }
        }
    }

    public EmotionEditableText(@NonNull String text) {
        setText(text);
        this.mEmotionTextMapList = new ArrayList<>(1);
    }

    public EmotionEditableText(@NonNull String text, List<TextData.EmotionTextMap> emotionTextMapList) {
        setText(text);
        // Keeps the caller's list object itself, so a change made through either reference is seen
        // by both; a null list is read as empty.
        this.mEmotionTextMapList = emotionTextMapList;
    }


    /**
     * 应该保证永远不会为null，所以如果为null则转换为空字符串
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        // Recomputes the logical count only when the text changes; a null or empty current text,
        // as on the first call from a constructor, always takes this branch.
        if (TextUtils.isEmpty(this.text) || !this.text.equals(text)) {
            this.text = text;
            // Example: "ab 1中" splits into "ab ", "1" and "中", so mLogicalTextNum becomes 3.
            mLogicalTextNum = getTextIndexMap(text).size();
        }
    }

    /**
     * @return 应该永远不会为null
     */
    public String getText() {
        return text;
    }

    // Unlike the copy constructor, entries pass through addEmotionTextMap, so copies with equal
    // index, length and picIndex merge into one; a null or empty list gives an empty list.
    public EmotionEditableText copy() {
        EmotionEditableText emotionEditableText = new EmotionEditableText(text);
        if (!isEmotionTextMapEmpty()) {
            for (TextData.EmotionTextMap emotionTextMap : mEmotionTextMapList) {
                emotionEditableText.addEmotionTextMap(emotionTextMap.copy());
            }
        }
        return emotionEditableText;
    }


    @Override
    public String toString() {
        // Prints only the entry count, not the entries.
        return "EmotionEditableText{" +
                "text='" + text + '\'' +
                ", mEmotionTextMapList=" + getEmotionTextMapSize() +
                '}';
    }

    public void addEmotionTextMap(TextData.EmotionTextMap emotionTextMap) {
        // Lazily recreates the list, which clearEmotionText may have set to null.
        if (mEmotionTextMapList == null) {
            mEmotionTextMapList = new ArrayList<>(1);
        }
        int size = mEmotionTextMapList.size();
        for (int i = 0; i < size; i++) {
            TextData.EmotionTextMap preEmotionTextMap = mEmotionTextMapList.get(i);
            // The first entry with the same index, length and picIndex is replaced in place, so
            // its position in the list is kept.
            if (preEmotionTextMap.index == emotionTextMap.index
                    && preEmotionTextMap.length == emotionTextMap.length
                    && preEmotionTextMap.picIndex == emotionTextMap.picIndex) {
                // 比较重要的信息一样，直接替换为新的
                mEmotionTextMapList.set(i, emotionTextMap);
                return;
            }
        }
        // 比较重要的信息没有一样，尝试直接添加
        if (!mEmotionTextMapList.contains(emotionTextMap)) {
            mEmotionTextMapList.add(emotionTextMap);
        }
    }

    // Merges entries one at a time through the single-entry overload, so the same
    // replace-or-append rules apply; null or empty input changes nothing.
    public void addEmotionTextMap(List<TextData.EmotionTextMap> otherEmotionTextMapList) {
        if (otherEmotionTextMapList == null || otherEmotionTextMapList.size() == 0) {
            return;
        }
        if (mEmotionTextMapList == null) {
            mEmotionTextMapList = new ArrayList<>(otherEmotionTextMapList.size());
        }

        for (TextData.EmotionTextMap emotionTextMap : otherEmotionTextMapList) {
            addEmotionTextMap(emotionTextMap);
        }
    }

    // Swaps in the given list object as it is; a null or empty list is ignored, so this cannot
    // clear entries, which clearEmotionText does.
    public void updateEmotionTextMap(List<TextData.EmotionTextMap> emotionTextMapList) {
        if (isEmotionTextMapEmpty(emotionTextMapList)) {
            return;
        }
        this.mEmotionTextMapList = emotionTextMapList;
    }

    public void removeEmotionTextMap(TextData.EmotionTextMap emotionTextMap) {
        if (mEmotionTextMapList != null) {
            mEmotionTextMapList.remove(emotionTextMap);
        }
    }

    public void removeEmotionTextMap(List<TextData.EmotionTextMap> otherEmotionTextMapList) {
        if (otherEmotionTextMapList == null || otherEmotionTextMapList.size() == 0 || isEmotionTextMapEmpty()) {
            return;
        }
        // Removes every element equal to any element of the given list.
        mEmotionTextMapList.removeAll(otherEmotionTextMapList);
    }

    public void removeEmotionTextMap(int id) {
        if (mEmotionTextMapList == null) {
            return;
        }
        for (Iterator<TextData.EmotionTextMap> iterator = mEmotionTextMapList.iterator(); iterator.hasNext(); ) {
            TextData.EmotionTextMap emotionTextMap = iterator.next();
            // Only the first entry with this id is removed; later entries with the same id remain.
            if (emotionTextMap.id == id) {
                iterator.remove();
                break;
            }
        }
    }

    public void clearEmotionText() {
        // Drops the list itself; the add methods recreate it on next use and every query treats
        // null as no entries.
        this.mEmotionTextMapList = null;
    }

    private boolean isEmotionTextMapEmpty(List<TextData.EmotionTextMap> emotionTextMapList) {
        return emotionTextMapList == null || emotionTextMapList.size() == 0;
    }

    public boolean isEmotionTextMapEmpty() {
        return isEmotionTextMapEmpty(mEmotionTextMapList);
    }

    public int getEmotionTextMapSize() {
        return isEmotionTextMapEmpty() ? 0 : mEmotionTextMapList.size();
    }

    // Shifts entries after an edit: each entry starting at or after fromIndex moves by addLength,
    // which is negative for deletions, while earlier entries keep their index and length even if
    // they span fromIndex. Example: inserting 2 chars at 5 moves an entry at 5 to 7 and leaves one
    // at 3 unchanged.
    public void updateEmotionTextMap(int fromIndex, int addLength) {
        if (isEmotionTextMapEmpty()) {
            return;
        }

        for (TextData.EmotionTextMap emotionTextMap : mEmotionTextMapList) {
            if (emotionTextMap.index >= fromIndex) {
                emotionTextMap.index += addLength;
            }
        }
    }

    public TextData.EmotionTextMap getEmotionTextMap(String emotionTextMapStr, int startIndex) {
        return getEmotionTextMap(emotionTextMapStr, startIndex, this);
    }

    // Cached unit count, refreshed by setText.
    public int logicalTextNum() {
        return mLogicalTextNum;
    }

    @Nullable
    public TextData.EmotionTextMap getEmotionTextMapFromIndex(int startIndex) {
        if (isEmotionTextMapEmpty()) {
            return null;
        }
        for (TextData.EmotionTextMap emotionTextMap : mEmotionTextMapList) {
            if (emotionTextMap.index == startIndex) {
                return emotionTextMap;
            }
        }
        return null;
    }

    /**
     * 返回第一个包含该 index 的情绪字
     */
    @Nullable
    public TextData.EmotionTextMap getEmotionTextMapContainIndex(int index) {
        if (isEmotionTextMapEmpty()) {
            return null;
        }
        for (TextData.EmotionTextMap emotionTextMap : mEmotionTextMapList) {
            if (emotionTextMap.contains(index)) {
                return emotionTextMap;
            }
        }
        return null;
    }

    /**
     * 判断是否有情绪字包含该 index
     */
    public boolean contains(int index) {
        if (isEmotionTextMapEmpty()) {
            return false;
        }
        for (TextData.EmotionTextMap emotionTextMap : mEmotionTextMapList) {
            if (emotionTextMap.contains(index)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(TextData.EmotionTextMap target) {
        if (isEmotionTextMapEmpty() || target == null) {
            return false;
        }
        // Matches by equals, not by position.
        return mEmotionTextMapList.contains(target);
    }

    // True only when one entry has both this id and this start index.
    public boolean containEmotionText(int id, int startIndex) {
        if (isEmotionTextMapEmpty()) {
            return false;
        }
        for(TextData.EmotionTextMap emotionTextMap: mEmotionTextMapList) {
            if (emotionTextMap.id == id && emotionTextMap.index == startIndex) {
                return true;
            }
        }
        return false;
    }

/**
     * 切出从 fromIndex 往后，满足 logicalCount 个数逻辑长度的文本切片
     *
     * @param fromIndex 起始位置
     * @param logicalCount 需要的逻辑字数，0 表示不限
     */
    public EmotionEditableText takeUnitText(int fromIndex, int logicalCount) {
        // Zero means no limit on logical units.
        if (logicalCount == 0) {
            logicalCount = Integer.MAX_VALUE;
        }
        // Pieces are keyed by start position in this text; each carries its own text and entries
        // rebased to index 0.
        Map<Integer, EmotionEditableText> textIndexMap = getAllTextIndexMap();
        Log.d(TAG, text + " 的textIndexMap = " + textIndexMap);

        StringBuilder textSB = new StringBuilder();
        //筛选和重建 EmotionTextMapList，因为刚才炸开了
        List<TextData.EmotionTextMap> takenEmotionTextMapList = new ArrayList<>();
        int lastLogicalLength = 0;
        // The map is a HashMap, so keys are sorted to append pieces in text order.
        List<Integer> indices = new ArrayList<>(textIndexMap.keySet());
        Collections.sort(indices);
        for (Integer index : indices) {
            EmotionEditableText emotionEditableText = textIndexMap.get(index);
            // The limit is checked before a piece is added, so the last piece may overshoot.
            // Example: with logicalCount 2 and pieces "a" (1 unit) and a single-picture emotion
            // "开心" (2 units), both are taken for a total of 3. A piece starting before fromIndex
            // is skipped even if it covers fromIndex.
            if (index >= fromIndex && lastLogicalLength < logicalCount) {
                if (emotionEditableText.mEmotionTextMapList != null) {
                    for (TextData.EmotionTextMap emotionTextMap : emotionEditableText.mEmotionTextMapList) {
                        // Offsets the piece's entry by the slice length built so far, giving its
                        // position in the new text.
                        takenEmotionTextMapList.add(emotionTextMap.copyAndResetIndex(emotionTextMap.index + textSB.length()));
                    }
                }
                textSB.append(emotionEditableText.text);
                lastLogicalLength += emotionEditableText.logicalTextNum();
            }
        }

        EmotionEditableText takeUnitText = new EmotionEditableText(textSB.toString());
        // Goes through addEmotionTextMap, so entries with equal index, length and picIndex merge.
        takeUnitText.addEmotionTextMap(takenEmotionTextMapList);
        return takeUnitText;
    }

    /**
     * 以快照形式拆分出文本块，拆出来新的文本块跟新的情绪字集合各自独立了
     */
    public Map<Integer, EmotionEditableText> getAllTextIndexMap() {
        // Emotion pieces go in first and plain-text units are put afterwards, so a plain unit
        // overwrites any piece with the same key.
        Map<Integer, EmotionEditableText> result = new HashMap<>();

        //先转一遍情绪字，因为情绪字可能是几个连起来的，可能需要拆成一个一个的
        if (!isEmotionTextMapEmpty()) {
            for (TextData.EmotionTextMap emotionTextMap : mEmotionTextMapList) {
                // An entry whose range lies outside the text gets an empty string here.
                String emotionText = getText(emotionTextMap);
                // A single-picture entry stays one piece keyed by its original index, even when
                // its text spans several logical units.
                if (emotionTextMap.getPicCount() == 1) {
                    EmotionEditableText newEmotionEditableText = new EmotionEditableText(emotionText);
                    TextData.EmotionTextMap newEmotionTextMap = emotionTextMap.copyAndResetIndex(0);
                    newEmotionEditableText.addEmotionTextMap(newEmotionTextMap);
                    result.put(emotionTextMap.index, newEmotionEditableText);
                } else {
                    //炸情绪字:把组合的情绪字拆开，一个一个转化成情绪字再塞进去
                    Map<Integer, String> emotionTextIndexMap = getTextIndexMap(emotionText);
                    int picIndex = 0;
                    int lastLength = 0;
                    // TreeMap orders units by offset, so lastLength, the sum of the earlier unit
                    // lengths, equals each unit's offset inside the entry.
                    for (Map.Entry<Integer, String> entry : new TreeMap<>(emotionTextIndexMap).entrySet()) {
                        EmotionEditableText newEmotionEditableText = new EmotionEditableText(entry.getValue());
                        TextData.EmotionTextMap newEmotionTextMap = emotionTextMap.copyAndResetIndex(0);
                        newEmotionTextMap.length = entry.getValue().length();
                        //将多个情绪字拆成单个情绪字
                        if (newEmotionTextMap.picNum > 1 && emotionTextIndexMap.size() > 1) {
                            newEmotionTextMap.picIndex = picIndex;
                            newEmotionTextMap.picNum = 1;
                        }
                        newEmotionEditableText.addEmotionTextMap(newEmotionTextMap);
                        //这里用新的Index，避免有同名冲突的
                        result.put(emotionTextMap.index + lastLength, newEmotionEditableText);
                        lastLength += entry.getValue().length();
                        picIndex++;
                    }
                }
            }
        }
        Log.d(TAG, text + " 情绪字的 TextIndexMap = " + result);

        // Text outside entries is split into units keyed by absolute position.
        Map<Integer, String> normalTextIndexMap = getNormalTextIndexMap(this);
        Log.d(TAG, text + " 普通内容的 normalTextIndexMap = " + normalTextIndexMap);
        if (normalTextIndexMap.size() > 0) {
            for (Map.Entry<Integer, String> entry : normalTextIndexMap.entrySet()) {
                result.put(entry.getKey(), new EmotionEditableText(entry.getValue()));
            }
        }

        return result;
    }

    @NonNull
    public Map<Integer, String> getNormalTextIndexMap(EmotionEditableText emotionEditableText) {
        if (emotionEditableText == null || TextUtils.isEmpty(emotionEditableText.text)) {
            return Collections.emptyMap();
        }

        //如果没有情绪字就直接整句转一遍
        if (isEmotionTextMapEmpty(emotionEditableText.mEmotionTextMapList)) {
            return getTextIndexMap(emotionEditableText.text);
        }

        //有情绪字，就按不同情绪字进行分割
        Map<Integer, String> result = new HashMap<>();
        int length = emotionEditableText.text.length();
        // nextIndex is the scan position in the text and nextEmotionIndex the cursor into the
        // entry list, which is read in list order.
        int nextIndex = 0;
        int nextEmotionIndex = 0;

        while (nextIndex < length) {
            if (nextEmotionIndex < emotionEditableText.mEmotionTextMapList.size()) {
                TextData.EmotionTextMap emotionTextMap = emotionEditableText.mEmotionTextMapList.get(nextEmotionIndex);

                // The scan is at an entry's start, so its covered range is skipped.
                if (nextIndex == emotionTextMap.index) {
                    nextIndex = emotionTextMap.end();
                    nextEmotionIndex++;
                } else {
                    // Gap text from the scan position to the next entry; if entries are not
                    // ordered by index or they overlap, this substring gets start greater than end
                    // and throws.
                    String normalText = emotionEditableText.text.substring(nextIndex, emotionTextMap.index);
                    Map<Integer, String> textIndexMap = getTextIndexMap(normalText);
                    if (textIndexMap.size() != 0) {
                        for (Map.Entry<Integer, String> entry : textIndexMap.entrySet()) {
                            // Unit keys are relative to the gap, so nextIndex is added to make
                            // them absolute.
                            result.put(entry.getKey() + nextIndex, entry.getValue());
                        }
                    }
                    nextIndex = emotionTextMap.end();
                    nextEmotionIndex++;
                }
            } else {
                //情绪字已经遍历完，后面就直接整句切词分割
                String normalText = emotionEditableText.text.substring(nextIndex);
                if (!TextUtils.isEmpty(normalText)) {
                    Map<Integer, String> textIndexMap = getTextIndexMap(normalText, nextIndex);
                    result.putAll(textIndexMap);
                }
                break;
            }

        }
        return result;
    }

    @NonNull
    public static Map<Integer, String> getTextIndexMap(String text) {
        return getTextIndexMap(text, 0);
    }

    /**
     * 将句子拆拆分成一个个单元:
     * 纯英文和纯数字的会合并。
     */
    @NonNull
    public static Map<Integer, String> getTextIndexMap(String text, int baseIndex) {

        // Insertion order puts regex matches first and single chars after, so iteration is not in
        // position order; callers that need order sort the keys.
        Map<Integer, String> result = new LinkedHashMap<>();
        if (TextUtils.isEmpty(text)) {
            // Empty input returns an immutable empty map rather than the new one.
            return Collections.emptyMap();
        }

        Matcher matcher = PATTERN_NUM_OR_ENG.matcher(text);
        // First pass records each digit run and each letter run with at most one trailing
        // whitespace char, keyed by start plus baseIndex.
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String matchedText = text.substring(start, end);
            result.put(start + baseIndex, matchedText);
        }

        int curIndex = 0;
        int textLength = text.length();
        // Second pass fills each gap one UTF-16 char at a time and jumps over matched runs, so
        // units cover the text with no gaps or overlaps. Example: "1 2" gives "1" at 0 and "2" at
        // 2 from the first pass, then " " at 1, three units.
        while (curIndex < textLength) {
            // 结果的 key 已加上 baseIndex
            String curText = result.get(curIndex + baseIndex);
            if (curText == null) {
                result.put(curIndex + baseIndex, text.substring(curIndex, curIndex + 1));
                curIndex++;
            } else {
                curIndex += curText.length();
            }
        }

        return result;
    }

    /**
     * 判断是否有情绪字应用在该区间:
     * 有任意情绪字完整落在 [index, index + text.length()] 内，就认为这个区间是应用了情绪字
     *
     * @param text  文本
     * @param index 该文本的起始下标
     */
    public boolean isAnyCharApplyEmotionText(String text, int index) {
        // Only the length of the text argument is used, not its content.
        if (isEmotionTextMapEmpty()
                || TextUtils.isEmpty(this.text)
                || TextUtils.isEmpty(text)
                || index < 0) {
            return false;
        }

        for (TextData.EmotionTextMap emotionTextMap : mEmotionTextMapList) {
            // An entry ending before index cannot fit in the range.
            if (index > emotionTextMap.end()) {
                continue;
            }
            // An entry counts only if it lies wholly inside [index, index + text.length()];
            // partial overlap is not enough.
            if (emotionTextMap.index >= index && emotionTextMap.end() <= index + text.length()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmotionTextMap(int start, int end) {
        if (isEmotionTextMapEmpty()) {
            return false;
        }
        for (TextData.EmotionTextMap emotionTextMap : mEmotionTextMapList) {
            // Needs an exact match of both start and end().
            if (start == emotionTextMap.index && end == emotionTextMap.end()) {
                return true;
            }
        }
        return false;
    }

    public String getText(int start, int end) {
        // An empty text is returned as it is, whatever the range.
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Reversed or out-of-range bounds are logged and give an empty string instead of throwing.
        if (start < 0 || end < 0 || start > end || end > text.length()) {
            Log.e(TAG, "getText()参数异常,"
                    + "start = " + start
                    + ",end = " + end
                    + ",text = " + text);
            return "";
        }

        return text.substring(start, end);
    }

    public String getText(TextData.EmotionTextMap emotionTextMap) {
        // Uses index + length as the end of the entry's range.
        return getText(emotionTextMap.index, emotionTextMap.index + emotionTextMap.length);
    }

    @NonNull
    public List<TextData.EmotionTextMap> getEmotionTextMapList(int fromIndex, int endIndex) {
        if (isEmotionTextMapEmpty()) {
            return Collections.emptyList();
        }

        List<TextData.EmotionTextMap> result = new ArrayList<>();

        for (TextData.EmotionTextMap map : mEmotionTextMapList) {
            // Keeps entries lying wholly inside [fromIndex, endIndex]; the result holds the same
            // entry objects, not copies.
            if (map.index >= fromIndex && map.end() <= endIndex) {
                result.add(map);
            }
        }
        return result;
    }

    /**
     * 查找覆盖 startIndex 且其文本包含 emotionTextMapStr 的情绪字
     */
    public static TextData.EmotionTextMap getEmotionTextMap(String emotionTextMapStr, int startIndex,
                                                            EmotionEditableText emotionEditableText) {

        if (TextUtils.isEmpty(emotionTextMapStr)
                || emotionEditableText == null
                || TextUtils.isEmpty(emotionEditableText.text)
                || emotionEditableText.isEmotionTextMapEmpty()) {
            return null;
        }

        // If the whole text lacks the string, no entry can contain it.
        if (!emotionEditableText.text.contains(emotionTextMapStr)) {
            return null;
        }

        try {
            for (TextData.EmotionTextMap emotionTextMap : emotionEditableText.mEmotionTextMapList) {
                int newEndIndex = emotionTextMap.index + emotionTextMap.length;
                // Half-open range: startIndex equal to index + length does not match.
                if (startIndex >= emotionTextMap.index && startIndex < newEndIndex) {
                    String tempString =
                            emotionEditableText.text.substring(emotionTextMap.index, newEndIndex);
                    if (!TextUtils.isEmpty(tempString) && tempString.contains(emotionTextMapStr)) {
                        return emotionTextMap;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return null;
    }

    // Same lookup as getEmotionTextMap, but returns convert's result for the matched entry, or
    // defValue on a failed guard, no match, or any exception, including one thrown by convert.
    public static <T> T getEmotionText2(String emotionTextMapStr,
                                        int startIndex,
                                        EmotionEditableText emotionEditableText,
                                        T defValue,
                                        Convert<T> convert) {
        if (TextUtils.isEmpty(emotionTextMapStr)
                || emotionEditableText == null
                || TextUtils.isEmpty(emotionEditableText.text)
                || emotionEditableText.isEmotionTextMapEmpty()) {
            return defValue;
        }

        if (!emotionEditableText.text.contains(emotionTextMapStr)) {
            return defValue;
        }

        try {
            for (TextData.EmotionTextMap emotionTextMap : emotionEditableText.mEmotionTextMapList) {
                int newEndIndex = emotionTextMap.index + emotionTextMap.length;
                // The end is inclusive here, so a startIndex equal to index + length still matches
                // the entry.
                if (startIndex >= emotionTextMap.index && startIndex <= newEndIndex) {
                    String tempString =
                            emotionEditableText.text.substring(emotionTextMap.index, newEndIndex);
                    if (!TextUtils.isEmpty(tempString) && tempString.contains(emotionTextMapStr)) {
                        return convert.map(emotionTextMap);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return defValue;
    }

    // Turns a matched entry into the value getEmotionText2 returns.
    public interface Convert<T> {
        T map(TextData.EmotionTextMap map);
    }

}
