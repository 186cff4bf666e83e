/*
 * Backs a text editing screen with fonts, a color palette, suggested sentences and emotion-text
 * groups, and reports changes to the view through bound values and fired events. setFontIds finds
 * the fonts missing from FontResPackage and fetches their details. A VME_DOWNLOAD_FONT view event
 * then downloads them all and fires success or failure. Colors are a fixed palette whose selection
 * changes through single-item list updates. For emotion text, onTextChanged keeps the emotion-text
 * maps of mEmotionEditableText in step with each edit, rematches groups near the edit, applies
 * random picks and publishes the group list. It needs setEmotionEditableText or applySentence to
 * have run first.
 */
package com.gallavik.pin.module.text;

import android.app.Application;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.TextData;
import com.draratro.android.app.AppContext;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.uber.autodispose.SingleSubscribeProxy;
import com.gallavik.pin.module.edit.poster.FontResPackage;
import com.gallavik.pin.module.edit.poster.element.TextFontDownload;
import com.gallavik.pin.module.edit.poster.pojo.Sentence;
import com.gallavik.pin.module.text.emotion.EmotionTextGroup;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.module.text.pojo.TextColor;
import com.gallavik.pin.module.text.pojo.TextFont;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TextEditViewModel extends BaseViewModel {

    public static final String KEY_FONT_IDS = "key_font_ids";
    public static final String KEY_DOWNLOAD_FONT_NAME = "key_download_font_name";
    public static final String KEY_SUGGEST_TEXT_NUM = "key_suggest_text_num";
    public static final String KEY_LIMITED_TEXT_NUM = "key_limited_text_num";
    public static final String KEY_TEXT_COLORS = "key_text_colors";
    /**
     * Tag passed with each UpdateSingle on the color list, so bound views can tell a
     * selection-flag change from other item updates.
     */
    public static final String UPDATE_COLOR_SELECT_STATE = "update_color_select_state";

    public static final String VME_DOWNLOAD_FONT = "vme_download_font";
    public static final String VME_DOWNLOAD_FAILURE = "vme_download_failure";
    public static final String VME_DOWNLOAD_SUCCESS = "vme_download_success";
    public static final String VME_RELOAD_TEXT_FONT = "vme_reload_text_font";
    public static final String VME_FONT_READY_TO_EDIT = "vme_font_ready_to_edit";
    public static final String VME_DOWNLOAD_START = "vme_download_start";
    public static final String VME_SELECT_TEXT_COLOR = "vme_select_text_color";
    public static final String VME_UPDATE_TEXT_COLOR = "vme_update_text_color";

    /**
     * Holds the ids of fonts not yet in FontResPackage, bound by setFontIds and read back by
     * getDownloadFonts.
     */
    public static final String KEY_DOWNLOAD_FONTS = "vm_event_download_fonts";

    private List<Integer> mFontIds;
    private int mSuggestTextNum;
    private int mLimitedTextNum;
    /**
     * Holds the TextFont details returned by the font-detail request, not bare ids. It stays unset
     * until that request succeeds, so a download request before then does nothing.
     */
    private List<TextFont> mDownloadFontIds;
    private int mEffectStart;
    /**
     * Palette position of the color last selected, or -1 while no color has been selected.
     */
    private int mLastTextColorIndex = -1;

    /**
     * loadTextColors runs here, so KEY_TEXT_COLORS is bound before any color handler,
     * setSelectedColor or getColorCount can read it.
     */
    public TextEditViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandlers();
        registerEmotionTextViewEventHandlers();
        loadTextColors();
    }

    private void registerViewEventHandlers() {

        bindViewEventHandler(VME_DOWNLOAD_FONT, ((v, data) -> {
            // No details fetched yet, or none needed, means the event is ignored and
            // VME_DOWNLOAD_START is not fired either.
            if (!CollectionUtil.isEmpty(mDownloadFontIds)) {
                fireEvent(VME_DOWNLOAD_START);
                downloadFonts(mDownloadFontIds);
            }
        }));

        bindListItemViewEventHandler(VME_SELECT_TEXT_COLOR,
                (ListItemViewEventHandler<TextColor>) (event, position, color, extra, view) -> {
            // The chosen TextColor goes out first. Then the previously selected position is
            // cleared and the tapped one is set. Tapping the current color again clears it and
            // sets it again, so it stays selected.
            fireEvent(VME_UPDATE_TEXT_COLOR, (Object) color);
            if (mLastTextColorIndex != -1) {
                updateColorSelectState(mLastTextColorIndex, false);
            }
            updateColorSelectState(position, true);
            mLastTextColorIndex = position;
        });
    }

    /**
     * 设置素体中可用的字体id，获取需下载字体的完整数据
     */
    void setFontIds(List<Integer> fonts) {
        // mFontIds must be stored before getFontIdsNeedDownload runs, because that method reads
        // the field. The list is bound even when empty, so getDownloadFonts then returns an empty
        // list and no request is made.
        mFontIds = fonts;
        List<Integer> downloadFontIds = getFontIdsNeedDownload();
        setBindingValue(KEY_DOWNLOAD_FONTS, downloadFontIds);
        if (!CollectionUtil.isEmpty(downloadFontIds)) {
            getFontDetail(downloadFontIds);
        }
    }

    void setSuggestTextNum(int num) {
        mSuggestTextNum = num;
        setBindingValue(KEY_SUGGEST_TEXT_NUM, num);
    }

    void setLimitedTextNum(int num) {
        mLimitedTextNum = num;
        setBindingValue(KEY_LIMITED_TEXT_NUM, num);
    }

    private List<Integer> getFontIdsNeedDownload() {
        if (CollectionUtil.isEmpty(mFontIds))
            return Collections.emptyList();
        List<Integer> downloadFontIds = new ArrayList<>();
        // Keeps the order of mFontIds and any duplicate ids. Each id is checked against
        // FontResPackage at call time.
        for (Integer fontId : mFontIds) {
            if (!FontResPackage.getInstance().hasFont(fontId))
                downloadFontIds.add(fontId);
        }
        return downloadFontIds;
    }

    public List<Integer> getDownloadFonts() {
        return getValue(KEY_DOWNLOAD_FONTS);
    }

    private void getFontDetail(List<Integer> fontIds) {
        StringBuilder idBuilder = new StringBuilder();
        for (Integer fontId : fontIds) {
            idBuilder.append(fontId).append(",");
        }
        // Joins the ids with commas and drops the trailing one, so [3, 7, 12] becomes "3,7,12,"
        // and then "3,7,12". The trim assumes at least one id, which setFontIds ensures by calling
        // this only for a non-empty list.
        String ids = idBuilder.substring(0, idBuilder.length() - 1);
        AppLogger.info("fonts = " + ids);
        ApiManager.getInstance()
                .getApiService()
                .getFontsDetail(ids)
                .compose(RxSchedulers.transformer())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(new Consumer<List<TextFont>>() {
                    @Override
                    public void accept(List<TextFont> fonts) throws Exception {
                        AppLogger.info("textFonts = " + fonts);
                        // Replaces the details that VME_DOWNLOAD_FONT downloads and binds them for
                        // display. On failure only a log is written, and any earlier details stay
                        // in place.
                        mDownloadFontIds = fonts;
                        setBindingValue(KEY_DOWNLOAD_FONT_NAME, fonts);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    public void reloadTextFont(List<Integer> fontIds) {
        // Hands the reload event to AppContext.post rather than firing it inside the caller's own
        // call.
        AppContext.post(() -> fireEvent(VME_RELOAD_TEXT_FONT, fontIds));
    }

    public void setFontReadyToEdit() {
        fireEvent(VME_FONT_READY_TO_EDIT);
    }

    private void downloadFonts(@NonNull List<TextFont> fonts) {
        // Builds one download observable per font. Observable.merge subscribes them all together,
        // and toList emits the collected fonts once every task completes. The first error from any
        // task ends the merge and takes the failure branch, so partial results are not reported as
        // success.
        List downloadTasks = new ArrayList<>();
        for (TextFont font : fonts) {
            TextFontDownload download = new TextFontDownload(font);
            downloadTasks.add(download.downloadAsObservable());
        }
        ((SingleSubscribeProxy) Observable.merge(downloadTasks)
                .toList()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(bindUntilDestroy()))
                .subscribe(new Consumer<List<TextFont>>() {
                    @Override
                    public void accept(List<TextFont> textFonts) throws Exception {
                        AppLogger.info("downloadFonts success, font list size:" + CollectionUtil.size(textFonts));
                        // Carries the list of fonts the tasks emitted, in completion order rather
                        // than request order.
                        fireEvent(VME_DOWNLOAD_SUCCESS, textFonts);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                        fireEvent(VME_DOWNLOAD_FAILURE);
                    }
                });
    }

    void loadTextColors() {
        // The list order fixes palette positions, and mLastTextColorIndex and every UpdateSingle
        // index refer to it. White, for example, is position 2.
        List<TextColor> textColors = new ArrayList<>();
        textColors.add(new TextColor(Color.parseColor("#2C2C2C")));
        textColors.add(new TextColor(Color.parseColor("#666666")));
        textColors.add(new TextColor(Color.WHITE));
        textColors.add(new TextColor(Color.parseColor("#FFD343")));
        textColors.add(new TextColor(Color.parseColor("#FF5656")));

        setBindingValue(KEY_TEXT_COLORS, textColors);
    }

    void setSelectedColor(List<String> textColors) {
        try {
            // Only the first string is used. If it fails to parse, the exception is caught below
            // before any selection changes.
            int textColor = Color.parseColor(CollectionUtil.getFirst(textColors));
            List<TextColor> allTextColors = getValue(KEY_TEXT_COLORS);
            // Clears the current selection and then selects the palette entry whose int matches.
            // ["#FFD343"] selects position 3. A color outside the palette clears the selection and
            // selects nothing.
            TextColor selectedColor = CollectionUtil.find(allTextColors, color -> color.selected);
            TextColor targetColor = CollectionUtil.find(allTextColors, color -> color.textColor == textColor);
            if (selectedColor != null)
                updateColorSelectState(selectedColor, false);
            if (targetColor != null)
                updateColorSelectState(targetColor, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void updateColorSelectState(TextColor curSelectColor, boolean selected) {
        List<TextColor> textColors = getValue(KEY_TEXT_COLORS);
        // Resolves the palette position with List.indexOf on the bound list, then delegates to the
        // index version.
        int index = textColors.indexOf(curSelectColor);
        updateColorSelectState(index, selected);
    }

    private void updateColorSelectState(int selectedIndex, boolean selected) {
        // Sends a single-item update for selectedIndex instead of rebinding the whole list. The
        // updater writes the flag onto that TextColor.
        setValue(KEY_TEXT_COLORS, UpdateSingle.of(selectedIndex, UPDATE_COLOR_SELECT_STATE, ((TextColor textColorListItemImpl) -> {
            textColorListItemImpl.selected = selected;
            return selected;
        })));
        // Only a selection moves mLastTextColorIndex. Clearing a position leaves the field
        // unchanged.
        if (selected)
            mLastTextColorIndex = selectedIndex;
    }

    public int getColorCount() {
        // Counts the bound palette, which is five after construction.
        return CollectionUtil.size((List<TextColor>) getValue(KEY_TEXT_COLORS));
    }


    /*---------------------------------------------------推荐句子---------------------------------------------------*/

    static final String VM_EVENT_APPLY_SENTENCE = "vm_event_apply_sentence";

    /**
     * 使用句子
     */
    public void applySentence(Sentence sentence) {
        // A null sentence is ignored. Otherwise the editable text is rebuilt from the sentence's
        // string before VM_EVENT_APPLY_SENTENCE fires, so listeners see the new text already in
        // place.
        if (sentence != null) {
            setEmotionEditableText(new EmotionEditableText(sentence.sentence));
            fireEvent(VM_EVENT_APPLY_SENTENCE, sentence);
        }
    }


    /*---------------------------------------------------EmotionEditableText---------------------------------------------------*/

    private EmotionEditableText mEmotionEditableText;

    /**
     * 设置当前应用素材
     *
     * @param emotionEditableText 应用的素材
     */
    void setEmotionEditableText(EmotionEditableText emotionEditableText) {
        // A null argument keeps the current editable text. Otherwise the field gets a new instance
        // built from the argument through the EmotionEditableText constructor.
        if (emotionEditableText == null) {
            return;
        }
        mEmotionEditableText = new EmotionEditableText(emotionEditableText);
    }

    public EmotionEditableText getEmotionEditableText() {
        return mEmotionEditableText;
    }

    /**
     * How many index-map entries before the edit get rematched. The same value is passed to
     * EmotionTextManager.matchGroups.
     */
    private static final int MAX_EXTRA_WORD_COUNT = 2;

    /**
     * 处理添加，删除，替换操作导致的文本变化
     *
     * @param operation           文本操作
     * @param charSequence        变更后的字符串
     * @param changedCharSequence 操作改变的字符串
     * @param start               开始位置
     */
    void onTextChanged(String operation, CharSequence charSequence, CharSequence changedCharSequence, int start) {
        AppLogger.info("operation = " + operation + "，charSequence = " + charSequence + ",changedCharSequence = " + changedCharSequence + ",start = " + start);

        // The raw start is adjusted by findMatchStart. From here on, matchStart rather than start
        // marks the edit position.
        int matchStart = EmotionTextManager.findMatchStart(String.valueOf(charSequence), start);
        AppLogger.info("检查英文&数字,start = " + matchStart);

        // Sorts the keys of the new text's index map ascending. maxFloor is the largest key, or 0
        // when the map is empty.
        Map<Integer, ?> textMapForCurrentEditableText = EmotionEditableText.getTextIndexMap(String.valueOf(charSequence));
        List<Integer> keySet = new ArrayList<>(textMapForCurrentEditableText.keySet());
        Collections.sort(keySet, Integer::compare);
        int maxFloor = CollectionUtil.isEmpty(keySet) ? 0 : keySet.get(keySet.size() - 1);

        int indexToTheEnd;
        // nextStart is the character index of the key MAX_EXTRA_WORD_COUNT entries before the edit
        // in the sorted key list, so that words just before it are matched again. With keys
        // [0..4], matchStart 3 gives entry 3 - 2 = 1, and matchStart 7 (past the last key) gives
        // entry 4 - 2 + 1 = 3. A matchStart that is not a key gives -1 - 2 = -3, clamped to 0.
        if (matchStart > maxFloor) {
            indexToTheEnd = keySet.indexOf(maxFloor) - MAX_EXTRA_WORD_COUNT + 1;
        } else {
            indexToTheEnd = keySet.indexOf(matchStart) - MAX_EXTRA_WORD_COUNT;
        }

        // An empty key list gives nextStart 0. Otherwise the clamped entry index is looked up in
        // the sorted keys.
        int nextStart = CollectionUtil.isEmpty(keySet) ? 0 : keySet.get(Math.max(indexToTheEnd, 0));

        // Drops any emotion-text map that the edit position falls inside, before nextStart is
        // widened by the maps that remain.
        removeEmotionTextMapIfBreakEmotionText(matchStart);

        AppLogger.info("从" + nextStart + "开始遍历");
        nextStart = updateIndexIfContainsEmotionText(operation, nextStart, matchStart);
        AppLogger.info("实际从" + nextStart + "开始遍历");
        // Both subSequence calls exist only for logging. Any range error from them is caught and
        // logged, so the update below still runs.
        try {
            AppLogger.info("前面需要判断的字 = " + charSequence.subSequence(nextStart, matchStart) + "，更改的字 = " + changedCharSequence);
            AppLogger.info("检查情绪字的内容为:" + charSequence.subSequence(nextStart, charSequence.length()));
        } catch (Exception e) {
            AppLogger.error(Log.getStackTraceString(e));
        }

        //editText的文字改变了， 移除原来的findtext的所有情绪词
        removeEmotionTextGroupAfterTextChanged(String.valueOf(charSequence));

        //更新emotionEditext，更新emotionTextMaps
        if ("add".equals(operation)) {
            // setText要在updateEmotionTextMap之前
            mEmotionEditableText.setText(String.valueOf(charSequence));
            // Shifts the maps after matchStart by the inserted length. For example, typing 3
            // characters moves a map at index 10 to 13 if it starts after the edit.
            mEmotionEditableText.updateEmotionTextMap(matchStart, changedCharSequence.length());

            // Rematches from nextStart, not matchStart, so words just before the insertion that
            // now form an emotion text are found as well.
            matchAndShowEmotionTextGroup(mEmotionEditableText, nextStart);
        } else {
            //delete的emotiontextmap去掉（可能不存在）
            TextData.EmotionTextMap deletedEmotionTextMap = mEmotionEditableText.getEmotionTextMap(String.valueOf(changedCharSequence), matchStart);
            // The deleted or replaced string may have overlapped a map at matchStart. If so, both
            // the map and its group in the list are removed before the shift is applied.
            if (deletedEmotionTextMap != null) {
                AppLogger.info("删除/更新内容为：" + changedCharSequence + ",影响到情绪字：" + mEmotionEditableText.getText(deletedEmotionTextMap));
                mEmotionEditableText.removeEmotionTextMap(deletedEmotionTextMap);
                removeEmotionTextGroup(new EmotionTextGroup(mEmotionEditableText.getText(deletedEmotionTextMap)));
            }

            // Taken before setText while getText still returns the old string. Deleting 2
            // characters from 10 gives 8 - 10 = -2, and replacing 1 character with 3 gives +2.
            int offset = charSequence.length() - mEmotionEditableText.getText().length();
            // setText要在updateEmotionTextMap之前
            mEmotionEditableText.setText(String.valueOf(charSequence));

            AppLogger.info("offset = " + offset);
            mEmotionEditableText.updateEmotionTextMap(matchStart, offset);

            // The delete and replace path rematches from nextStart the same way as the add path.
            matchAndShowEmotionTextGroup(mEmotionEditableText, nextStart);
        }
        AppLogger.info("mEmotionTextMapList = " + mEmotionEditableText.mEmotionTextMapList);
    }

    private void removeEmotionTextGroupAfterTextChanged(String charSequence) {
        // The string argument is not read. The list is always replaced by an empty one.
        setEmotionTextGroupListData(Collections.<EmotionTextGroup>emptyList());
    }

    /**
     * 如果变更位置处于某段情绪字内，删除该情绪字映射
     */
    private void removeEmotionTextMapIfBreakEmotionText(int start) {
        // Nothing to remove when no editable text is set or it has no maps.
        if (mEmotionEditableText == null || mEmotionEditableText.isEmotionTextMapEmpty()) {
            return;
        }
        TextData.EmotionTextMap emotionTextMap = mEmotionEditableText.getEmotionTextMapContainIndex(start);
        if (emotionTextMap != null) {
            AppLogger.info("在 " + start + " 位置变更，需要删除情绪字映射关系:" + emotionTextMap);
            mEmotionEditableText.removeEmotionTextMap(emotionTextMap);
        }

    }

    /**
     * 如果编辑位置（start）在某段情绪字内部，需要更新遍历文本的起始点，否则直接返回原值
     *
     * @param nextStart 检查的起始点
     * @param start     变更文本开始位置
     * @return 返回更新后的下一个起始点
     */
    private int updateIndexIfContainsEmotionText(String operation, int nextStart, int start) {
        // When nextStart already equals start, there is no earlier range to inspect.
        if (nextStart == start) {
            return nextStart;
        }
        // Walks back from start to nextStart, and the first map found may decide the result. For a
        // delete or replace, nextStart 4, start 8 and a map at 2 covering position 7 give min(2,
        // 4) = 2. For an add, a map beginning before nextStart gives min(start, i + 1), so a map
        // at 2 covering 5 gives 6. For an add, maps that begin at or after nextStart are skipped.
        for (int i = start; i >= nextStart; i--) {
            TextData.EmotionTextMap textMap = mEmotionEditableText.getEmotionTextMapContainIndex(i);
            if (textMap != null) {
                if (!"add".equals(operation)) {
                    return Math.min(textMap.index, nextStart);
                } else if (textMap.index < nextStart) {
                    return Math.min(start, i + 1);
                }
            }
        }
        return nextStart;
    }

    /**
     * 匹配情绪字组并随机应用，再展示列表中尚未存在的情绪字组
     */
    private void matchAndShowEmotionTextGroup(EmotionEditableText emotionEditableText, int startIndex) {
        // Empty text still fires the preview event, so the preview drops old emotion text, and the
        // group list is emptied.
        if (emotionEditableText == null || TextUtils.isEmpty(emotionEditableText.getText())) {
            fireEvent(VM_EVENT_APPLY_EMOTION_TEXT_AND_UPDATE_PREVIEW);
            setEmotionTextGroupListData(Collections.<EmotionTextGroup>emptyList());
            return;
        }

        // The result is keyed by text index, with one group per matched position.
        Map<Integer, EmotionTextGroup> matchedGroups = EmotionTextManager.matchGroups(emotionEditableText,
                startIndex, MAX_EXTRA_WORD_COUNT);

        // This call also removes from matchedGroups every position that already shows the same
        // emotion text, so those groups are not offered again.
        applyRandomEmotionText(emotionEditableText, matchedGroups);

        fireEvent(VM_EVENT_APPLY_EMOTION_TEXT_AND_UPDATE_PREVIEW);

        //过滤掉列表中已有的情绪字组
        Iterator<EmotionTextGroup> emotionTextGroupIterator = matchedGroups.values().iterator();
        while (emotionTextGroupIterator.hasNext()) {
            EmotionTextGroup next = emotionTextGroupIterator.next();
            // Groups equal to one already in the bound list are skipped, to avoid showing the same
            // group twice.
            int appliedPosition = indexOf(next);
            if (appliedPosition >= 0) {
                emotionTextGroupIterator.remove();
            }
        }

        if (!CollectionUtil.isEmpty(matchedGroups)) {
            ArrayList<EmotionTextGroup> emotionTextGroups = new ArrayList<>(matchedGroups.values());
            // The remaining groups are reversed before the list update. When none remain, the list
            // keeps its earlier contents.
            CollectionUtil.reverse(emotionTextGroups);
            setEmotionTextGroupListData(ListUpdate.of(emotionTextGroups));
        }

    }

    private void setEmotionTextGroupListData(Object object) {
        // The argument may be a plain list, a ListUpdate, a ListRemoveUpdate or an UpdateSingle.
        // The event payload is the binding read back as a List after the update.
        setBindingValue(KEY_EMOTION_TEXT, object);
        fireEvent(EVENT_EMOTION_TEXT_GROUP_LIST_UPDATE, this.<List<EmotionTextGroup>>getBindingValue(KEY_EMOTION_TEXT));
    }

    static final String EVENT_EMOTION_TEXT_GROUP_LIST_UPDATE = "event_emotion_text_group_list_update";
    static final String KEY_EMOTION_TEXT = "key_emotion_text";

    /**
     * 为无素材应用情绪字的文字（map）随机应用里面的情绪字，并应用到素材中
     * key: 索引，value：情绪字组
     */
    void applyRandomEmotionText(EmotionEditableText emotionEditableText, Map<Integer, EmotionTextGroup> emotionTextGroupSparseArray) {
        // Mutates both arguments. It removes positions from the map that are already applied, and
        // it rewrites the maps of the editable text.
        if (emotionEditableText == null || CollectionUtil.isEmpty(emotionTextGroupSparseArray)) {
            return;
        }

        Random random = new Random();
        Iterator<Map.Entry<Integer, EmotionTextGroup>> iterator = emotionTextGroupSparseArray.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, EmotionTextGroup> emotionTextGroupEntry = iterator.next();
            int index = emotionTextGroupEntry.getKey();
            EmotionTextGroup groupForCurrentEditableText = emotionTextGroupEntry.getValue();

            TextData.EmotionTextMap currentTextMap = emotionEditableText.getEmotionTextMapFromIndex(index);
            String currentEmotionText = currentTextMap == null ? "" : emotionEditableText.getText(currentTextMap);
            if (!TextUtils.isEmpty(currentEmotionText) && currentEmotionText.equals(groupForCurrentEditableText.text)) {
                //该位置已应用相同的情绪字，不再随机替换
                iterator.remove();
                continue;
            }
            //应用一个随机表情
            int emotionId = random.nextInt(groupForCurrentEditableText.emotionTexts.size());
            EmotionText emotionText = groupForCurrentEditableText.emotionTexts.get(emotionId);
            emotionText.selected = true;
            TextData.EmotionTextMap emotionTextMap = EmotionTextManager.toTextMap(emotionText, index);

            // Removes every existing map within the new map's range before adding it, so
            // overlapping emotion text at that spot is replaced, not layered.
            List<TextData.EmotionTextMap> removedMaps = emotionEditableText.getEmotionTextMapList(emotionTextMap.index, emotionTextMap.end());
            emotionEditableText.removeEmotionTextMap(removedMaps);
            emotionEditableText.addEmotionTextMap(emotionTextMap);
        }
    }

    private void removeEmotionTextGroup(EmotionTextGroup emotionTextGroup) {
        int index = indexOf(emotionTextGroup);
        if (index != -1) {
            // Sends a removal at the group's list position, and only when the group is actually
            // shown.
            setEmotionTextGroupListData(ListRemoveUpdate.of(index));
        }
    }

    private int indexOf(EmotionTextGroup emotionTextGroup) {
        if (emotionTextGroup == null) {
            return -1;
        }
        // Equality here is EmotionTextGroup.equals against the bound list. A null group or an
        // empty list gives -1.
        List<EmotionTextGroup> emotionTexts = getBindingValue(KEY_EMOTION_TEXT);
        if (CollectionUtil.isEmpty(emotionTexts)) {
            return -1;
        }

        return emotionTexts.indexOf(emotionTextGroup);
    }

    private List<TextData.EmotionTextMap> emotionText2Map(String text, EmotionText emotionText) {
        List<TextData.EmotionTextMap> emotionTextMaps = new ArrayList<>();
        int index = 0;
        while (true) {
            // Matching ignores case and finds every occurrence. Stepping one past each hit lets
            // matches overlap, so "ha" in "haha" maps at 0 and 2, and "aa" in "aaa" at 0 and 1.
            index = text.toLowerCase().indexOf(emotionText.text.toLowerCase(), index);
            if (index < 0)
                break;
            emotionTextMaps.add(EmotionTextManager.toTextMap(emotionText, index));
            index++;
        }
        return emotionTextMaps;
    }

    void showAppliedEmotionTextGroup(@NonNull EmotionEditableText appliedText) {
        // Wraps one text so the list version below does the work.
        showAppliedEmotionTextGroup(Collections.singletonList(appliedText));
    }

    /**
     * 应用入素材文字的已应用情绪字显示出来
     */
    void showAppliedEmotionTextGroup(List<EmotionEditableText> allEmotionEditableText) {
        // An empty input clears the group list instead of leaving stale groups.
        if (CollectionUtil.isEmpty(allEmotionEditableText)) {
            setEmotionTextGroupListData(Collections.<EmotionTextGroup>emptyList());
            return;
        }
        //map展示类型：key为情绪字，value为组内情绪字列表
        //知道情绪字、找到情绪字组
        Map<String, EmotionTextGroup> emotionTextGroupMap = new LinkedHashMap<>();
        for (EmotionEditableText emotionEditableText : allEmotionEditableText) {
            //没有情绪字映射时跳过
            if (emotionEditableText.isEmotionTextMapEmpty()) {
                continue;
            }
            for (TextData.EmotionTextMap map : emotionEditableText.mEmotionTextMapList) {
                String text = emotionEditableText.getText(map);
                EmotionTextGroup emotionTextGroup = emotionTextGroupMap.get(text);
                if (emotionTextGroup == null) {
                    // Only a string not already in the map is looked up in EmotionTextManager.
                    // Empty strings and strings with no group are skipped.
                    emotionTextGroup = EmotionTextManager.getInstance().getGroup(text);
                }
                if (TextUtils.isEmpty(text) || emotionTextGroup == null) {
                    continue;
                }
                for (EmotionText emotionText : emotionTextGroup.emotionTexts) {
                    // Only marks the emotion texts whose id matches the map. Flags that are
                    // already set are never cleared here.
                    if (emotionText.id == map.id) {
                        emotionText.selected = true;
                    }
                }
                //此时emotionTextGroup中包含所有未被选中的情绪字，及选中的情绪字
                emotionTextGroupMap.put(text, emotionTextGroup);
            }
        }
        AppLogger.info("遍历已应用的情绪字，共有 " + emotionTextGroupMap.size() + " 组");
        ArrayList<EmotionTextGroup> rs = new ArrayList<>(emotionTextGroupMap.values());
        if (CollectionUtil.isEmpty(rs)) {
            setEmotionTextGroupListData(Collections.<EmotionTextGroup>emptyList());
            return;
        }
        setEmotionTextGroupListData(rs);
    }


    void selectEmotionText(EmotionTextGroup group, int position, EmotionText selectedEmotionText) {
        if (mEmotionEditableText == null || selectedEmotionText == null) {
            return;
        }
        // Toggles the tapped item from its flag before the loop. Turning it on clears every other
        // item in the group, so at most one is left selected. Turning it off leaves the others as
        // they were.
        final boolean selected = selectedEmotionText.selected;
        for (EmotionText emotionText : group.emotionTexts) {
            if (emotionText.equals(selectedEmotionText)) {
                emotionText.selected = !selected;
            } else if (!selected) {
                emotionText.selected = false;
            }
        }

        // Runs after the flags change, so applyEmotionText reads the new state of
        // selectedEmotionText.
        applyEmotionText(selectedEmotionText, group);

        // Its updater returns the group unchanged, so only the row at position is refreshed with
        // its new flags.
        setEmotionTextGroupListData(UpdateSingle.of(position, "key_emotion_text_selected",
                new UpdateSingle.SingleValueUpdater<EmotionTextGroup>() {
                    @Override public Object onUpdate(EmotionTextGroup item) {
                        return item;
                    }
                }));
    }

    void applyEmotionText(EmotionText selectedEmotionText, EmotionTextGroup group) {
        if (selectedEmotionText == null || group == null || CollectionUtil.isEmpty(group.emotionTexts)) {
            return;
        }

        // Selected means every occurrence in the current text gets a map. Unselected means every
        // map with that id is removed. Either way, the preview event follows.
        if (selectedEmotionText.selected) {
            List<TextData.EmotionTextMap> emotionTextMapList = emotionText2Map(mEmotionEditableText.getText(), selectedEmotionText);

            mEmotionEditableText.addEmotionTextMap(emotionTextMapList);
            //分解/更新情绪字用的素材
            fireEvent(VM_EVENT_APPLY_EMOTION_TEXT_AND_UPDATE_PREVIEW);

            StatUtil.event("edit_page", "emotiontext_click")
                    .put("emotiontext_source", String.valueOf(2))
                    .put("emotiontext_id", String.valueOf(selectedEmotionText.id)) // 情绪字id
                    .commit();
        } else {
            clearEmotionText(selectedEmotionText.id, group, mEmotionEditableText);

            //分解/更新情绪字用的素材
            fireEvent(VM_EVENT_APPLY_EMOTION_TEXT_AND_UPDATE_PREVIEW);
        }
    }

    static final String VM_EVENT_APPLY_EMOTION_TEXT_AND_UPDATE_PREVIEW = "vm_event_apply_emotion_text_and_update_preview";

    static final String VIEW_EVENT_SELECT_EMOTION_TEXT = "view_event_select_emotion_text";

    /**
     * Copies applied emotion text from source to target. Each source map whose id belongs to the
     * group is recreated in the target at the same index, using the given emotionText. The target
     * must be non-null, since only the source is checked.
     */
    void applyEmotionText(EmotionText emotionText, EmotionTextGroup group, EmotionEditableText sourceEmotionEditableText, EmotionEditableText targetEmotionEditableText) {


        if (emotionText == null || sourceEmotionEditableText == null || group == null || CollectionUtil.isEmpty(group.emotionTexts)) {
            return;
        }

        List<TextData.EmotionTextMap> emotionTextMapList = sourceEmotionEditableText.mEmotionTextMapList;
        if (CollectionUtil.isEmpty(emotionTextMapList)) {
            return;
        }
        //临时记录组内情绪字的id
        SparseArray<EmotionText> tempEmotionArray = new SparseArray<>();
        for (EmotionText et : group.emotionTexts) {
            tempEmotionArray.put(et.id, et);
        }
        for (TextData.EmotionTextMap map : emotionTextMapList) {
            EmotionText et = tempEmotionArray.get(map.id);
            if (et != null) {
                TextData.EmotionTextMap emotionTextMap = EmotionTextManager.getInstance().toTextMap(emotionText, map.index);
                //避免重复添加
                if (targetEmotionEditableText.contains(map)) {
                    targetEmotionEditableText.removeEmotionTextMap(map);
                }
                targetEmotionEditableText.addEmotionTextMap(emotionTextMap);
            }
        }
        AppLogger.info("currentEmotionEditableText有" + targetEmotionEditableText.toString());

    }

    /**
     * The group is only checked for being non-empty. Removal goes by id across the whole text.
     */
    void clearEmotionText(int id, EmotionTextGroup group, EmotionEditableText editableText){
        if (editableText == null || group == null || CollectionUtil.isEmpty(group.emotionTexts)) {
            return;
        }
        if (CollectionUtil.isEmpty(editableText.mEmotionTextMapList)) {
            return;
        }
        //移除该id对应的所有情绪字映射
        Iterator<TextData.EmotionTextMap> iterator = editableText.mEmotionTextMapList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id == id) {
                iterator.remove();
            }
        }
    }

    void registerEmotionTextViewEventHandlers() {
    }

}
