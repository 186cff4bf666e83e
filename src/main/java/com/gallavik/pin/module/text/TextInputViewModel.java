/*
 * Drives the text-input panel: font downloads, a fixed colour palette with single selection, and
 * the list of emotion-text groups that match the typed text. State reaches the view through
 * binding keys (KEY_*) and one-shot events (VM_EVENT_*). View actions arrive through VIEW_EVENT_*
 * handlers registered in the constructor. setFontIds must run first for the download event to do
 * anything, because its detail request fills mDownloadFontIds. The emotion-text methods use
 * mEmotionEditableText without a null check, so setEmotionEditableText must have supplied it. They
 * keep that private text and its emotion-text maps in step with the user's edits, and keep the
 * KEY_EMOTION_TEXT group list in step with the text.
 */
package com.gallavik.pin.module.text;

import android.app.Application;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.TextData;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.http.ApiManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.gallavik.pin.module.edit.poster.FontResPackage;
import com.gallavik.pin.module.edit.poster.element.TextFontDownload;
import com.gallavik.pin.module.text.emotion.EmotionTextGroup;
import com.gallavik.pin.module.text.emotion.EmotionTextManager;
import com.gallavik.pin.module.text.pojo.EmotionText;
import com.gallavik.pin.module.text.pojo.TextColor;
import com.gallavik.pin.module.text.pojo.TextFont;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TextInputViewModel extends BaseViewModel {

    static final String KEY_FONT_IDS = "key_font_ids";
    static final String KEY_DOWNLOAD_FONT_NAME = "key_download_font_name";
    static final String KEY_TEXT_COLORS = "key_text_colors";
    static final String KEY_SELECT_TEXT_COLOR = "key_select_text_color";
    static final String KEY_LIMITED_TEXT_NUM = "key_limited_text_num";
    static final String KEY_SUGGEST_TEXT_NUM = "key_suggest_text_num";
    static final String VIEW_EVENT_DOWNLOAD_FONT = "view_event_download_font";
    static final String VIEW_EVENT_SELECT_TEXT_COLOR = "view_event_select_text_color";
    static final String VIEW_EVENT_SELECT_EMOTION_TEXT = "view_event_select_emotion_text";
    static final String VM_EVENT_DOWNLOAD_START = "vm_event_download_start";
    static final String VM_EVENT_DOWNLOAD_FAILURE = "vm_event_download_failure";
    static final String VM_EVENT_DOWNLOAD_SUCCESS = "vm_event_download_success";
    static final String VM_EVENT_SELECT_TEXT_COLOR = "vm_event_select_text_color";
    static final String KEY_DOWNLOAD_FONTS = "vm_event_download_fonts";
    static final String KEY_EMOTION_TEXT = "key_emotion_text";
    static final String VM_EVENT_UPDATE_EDIT_TEXT_PREVIEW = "vm_event_update_edit_text_preview";
    /**
     * Number of extra indices before the edited position that onTextChanged also scans. See the
     * example in onTextChanged.
     */
    private static final int MAX_EXTRA_WORD_COUNT = 2;
    /**
     * Position of the selected palette entry, or -1 when no colour has been picked through the
     * handler.
     */
    private int mLastTextColorIndex = -1;

    private List<Integer> mFontIds;
    /**
     * Filled only by a successful getFontDetail response. While it is null or empty,
     * VIEW_EVENT_DOWNLOAD_FONT does nothing.
     */
    private List<TextFont> mDownloadFontIds;
    private int mLimitedTextNum;
    private int mSuggestTextNum;
    /**
     * Set only through setEmotionEditableText and changed in place by the emotion-text methods.
     */
    private EmotionEditableText mEmotionEditableText;

    public TextInputViewModel(@NonNull Application application) {
        super(application);

        registerViewEventHandlers();
        registerEmotionTextViewEventHandlers();
    }

    void registerEmotionTextViewEventHandlers() {
    }

    private void registerViewEventHandlers() {
        bindViewEventHandler(VIEW_EVENT_DOWNLOAD_FONT, (s, view) -> {
            if (!CollectionUtil.isEmpty(mDownloadFontIds)) {
                fireEvent(VM_EVENT_DOWNLOAD_START);
                downloadFonts(mDownloadFontIds);
            }
        });

        // Fires the chosen colour first, then clears the flag on the previous entry and sets it on
        // the tapped one, using single-item updates instead of rebinding the whole list.
        bindListItemViewEventHandler(VIEW_EVENT_SELECT_TEXT_COLOR,
                (ListItemViewEventHandler<TextColor>) (event, position, value, extra, view) -> {
                    fireEvent(VM_EVENT_SELECT_TEXT_COLOR, value);

                    // When the same entry is tapped twice, it is cleared and then set again, so it
                    // ends up selected.
                    if (mLastTextColorIndex != -1) {
                        setBindingValue(KEY_TEXT_COLORS, UpdateSingle.of(mLastTextColorIndex,
                                KEY_SELECT_TEXT_COLOR, (TextColor color) -> {
                                    color.selected = false;
                                    return false;
                                }));
                    }

                    setBindingValue(KEY_TEXT_COLORS, UpdateSingle.of(position, KEY_SELECT_TEXT_COLOR,
                            (TextColor color) -> {
                                color.selected = true;
                                return true;
                            }));

                    mLastTextColorIndex = position;
                });
    }

    /**
     * Example: fontIds [3, 7, 9] with font 7 already present in FontResPackage binds [3, 9] to
     * KEY_DOWNLOAD_FONTS and requests details for "3,9".
     */
    void setFontIds(List<Integer> fontIds) {
        mFontIds = fontIds;

        List<Integer> downloadFontIds = getDownloadFontIds();
        setBindingValue(KEY_DOWNLOAD_FONTS, downloadFontIds);

        // getFontDetail needs at least one id, because an empty builder would give the substring
        // an end index of -1.
        if (!CollectionUtil.isEmpty(downloadFontIds)) {
            getFontDetail(downloadFontIds);
        }
    }

    void setSuggestTextNum(int suggestTextNum) {
        mSuggestTextNum = suggestTextNum;
        setBindingValue(KEY_SUGGEST_TEXT_NUM, suggestTextNum);
    }

    void setLimitedTextNum(int limitedTextNum) {
        mLimitedTextNum = limitedTextNum;
        setBindingValue(KEY_LIMITED_TEXT_NUM, limitedTextNum);
    }

    @NonNull
    private List<Integer> getDownloadFontIds() {
        if (CollectionUtil.isEmpty(mFontIds)) {
            return Collections.emptyList();
        }

        List<Integer> list = new ArrayList<>();
        for (Integer fontId : mFontIds) {
            if (FontResPackage.getInstance().hasFont(fontId)) {
                continue;
            }
            list.add(fontId);
        }

        return list;
    }

    /**
     * Joins the ids with commas and drops the trailing one, so [3, 9] becomes "3,9". On success
     * the returned fonts become the download list and are bound for display. On failure the error
     * is only logged and mDownloadFontIds keeps its previous value.
     */
    private void getFontDetail(List<Integer> fontIds) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Integer fontId : fontIds) {
            stringBuilder.append(fontId);
            stringBuilder.append(",");
        }
        String fonts = stringBuilder.substring(0, stringBuilder.length() - 1);
        AppLogger.debug("fonts = " + fonts);
        ApiManager.getInstance().getApiService().getFontsDetail(fonts)
                .compose(RxSchedulers.composeSchedulers())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(textFonts -> {
                    AppLogger.debug("textFonts = " + textFonts);
                    mDownloadFontIds = textFonts;
                    setBindingValue(KEY_DOWNLOAD_FONT_NAME, textFonts);
                }, throwable -> AppLogger.error(Log.getStackTraceString(throwable)));
    }

    /**
     * Merges one download observable per font and collects the results into a single list, in
     * completion order rather than input order. The success event fires once with the whole list.
     * An error from any single download ends the merge and fires only the failure event.
     */
    private void downloadFonts(@NonNull List<TextFont> textFonts) {
        List<Observable<TextFont>> observableList = new ArrayList<>();
        for (TextFont textFont : textFonts) {
            observableList.add(new TextFontDownload(textFont).downloadAsObservable());
        }

        Observable.merge(observableList)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(textFonts1 -> {
                    AppLogger.debug("downloadFonts success, font list size:" + CollectionUtil.size(textFonts1));
                    fireEvent(VM_EVENT_DOWNLOAD_SUCCESS, textFonts1);
                }, throwable -> {
                    AppLogger.error(Log.getStackTraceString(throwable));
                    fireEvent(VM_EVENT_DOWNLOAD_FAILURE);
                });
    }

    /**
     * Rebinding replaces the whole palette with five fresh entries, none of them selected.
     */
    void loadTextColors() {
        List<TextColor> colorList = new ArrayList<>();
        colorList.add(new TextColor(Color.parseColor("#2C2C2C")));
        colorList.add(new TextColor(Color.parseColor("#666666")));
        colorList.add(new TextColor(Color.WHITE));
        colorList.add(new TextColor(Color.parseColor("#FFD343")));
        colorList.add(new TextColor(Color.parseColor("#FF5656")));
        setBindingValue(KEY_TEXT_COLORS, colorList);
    }

    void setEmotionEditableText(EmotionEditableText emotionEditableText) {
        // A null argument leaves the current value unchanged.
        if (emotionEditableText == null) {
            return;
        }

        // Stores a new instance built from the argument instead of keeping a reference to the
        // caller's object.
        mEmotionEditableText = new EmotionEditableText(emotionEditableText);
    }

    EmotionEditableText getEmotionEditableText() {
        return mEmotionEditableText;
    }

    /**
     * Removes the chosen group from the suggestion list, adds maps for every qualifying occurrence
     * of its text, refreshes the preview, and then reports the click to statistics with source
     * "2".
     */
    void onSelectEmotionText(EmotionTextGroup value, int itemPosition, EmotionText emotionText) {
        AppLogger.debug("value = " + value + ",itemPosition = " + itemPosition + ",emotionText = " + emotionText);

        removeEmotionTextGroup(value);

        AppLogger.debug("0一共有 " + mEmotionEditableText.getEmotionTextMapSize() + " 组情绪字映射表");
        List<TextData.EmotionTextMap> emotionTextMaps = emotionText2Map(mEmotionEditableText.getText(), emotionText);
        AppLogger.debug("遍历 " + mEmotionEditableText.getText() + " ，将 " + emotionText.text + " 转化为情绪字映射表,共转化 " + emotionTextMaps.size() + " 个");
        mEmotionEditableText.addEmotionTextMap(emotionTextMaps);
        AppLogger.debug("1一共有 " + mEmotionEditableText.getEmotionTextMapSize() + " 组情绪字映射表");

        fireEvent(VM_EVENT_UPDATE_EDIT_TEXT_PREVIEW);
        AppLogger.debug("mEmotionTextMapList = " + mEmotionEditableText.mEmotionTextMapList);

        StatUtil.event("edit_page", "emotiontext_click").put("emotiontext_source", String.valueOf(2)).put("emotiontext_id", String.valueOf(emotionText.id)).send();
    }

    /**
     * Matching ignores case, and the search restarts one index past each hit. Example: text "Hi
     * hi" with emotion text "hi" gives hits at 0 and 3. Each hit is added only when no map already
     * exists at that index and none of its characters already carry emotion text. These checks
     * look only at maps already stored in mEmotionEditableText, not at maps collected during this
     * call.
     */
    private List<TextData.EmotionTextMap> emotionText2Map(String text, EmotionText emotionText) {
        List<TextData.EmotionTextMap> emotionTextMapList = new ArrayList<>();

        int start = 0;
        while ((start = text.toLowerCase().indexOf(emotionText.text.toLowerCase(), start)) != -1) {
            TextData.EmotionTextMap existEmotionTextMap = mEmotionEditableText.getEmotionTextMap(emotionText.text, start);
            boolean anyCharApplyEmotionText = mEmotionEditableText.isAnyCharApplyEmotionText(emotionText.text, start);
            AppLogger.debug("existEmotionTextMap = " + existEmotionTextMap + ",isAnyCharApplyEmotionText = " + anyCharApplyEmotionText);
            if (existEmotionTextMap == null && !anyCharApplyEmotionText) {
                emotionTextMapList.add(EmotionTextManager.getInstance().toTextMap(emotionText, start));
            }
            start++;
        }

        return emotionTextMapList;
    }

    /**
     * Works out where to rescan, prunes groups that no longer occur in the text, applies the edit
     * to the stored text and its maps, and then suggests groups found from the rescan position
     * onward.
     */
    void onTextChanged(String operation, CharSequence charSequence, CharSequence changedCharSequence, int start) {
        AppLogger.debug("operation = " + operation + "，charSequence = " + charSequence + ",changedCharSequence = " + changedCharSequence + ",start = " + start);

        int findMatchStart = EmotionTextManager.findMatchStart(String.valueOf(charSequence), start);
        AppLogger.debug("检查英文&数字,start = " + findMatchStart);
        Map<Integer, String> textIndexMap = EmotionEditableText.getTextIndexMap(String.valueOf(charSequence));
        List<Integer> keyList = new ArrayList<>(textIndexMap.keySet());
        Collections.sort(keyList, Integer::compare);
        // Example: sorted keys [0, 4, 9, 15] with findMatchStart 15 give keyIndexOf 3, so
        // startIndex is keys[max(3 - 2, 0)] = 4. When findMatchStart is not a key, the scan starts
        // at 0.
        int keyIndexOf = keyList.indexOf(findMatchStart);
        // Start checking a few words before the changed position
        int startIndex = keyIndexOf < 0 ? 0 : keyList.get(Math.max(keyIndexOf - MAX_EXTRA_WORD_COUNT, 0));
        AppLogger.debug("从" + startIndex + "开始遍历");
        // Example: startIndex 4 and findMatchStart 15, with index 10 covered by emotion text,
        // gives 10. With nothing covered in that range, the result stays 4.
        int index = increaseIndexIfIsEmotionText(startIndex, findMatchStart);
        AppLogger.debug("实际从" + index + "开始遍历");

        AppLogger.debug("前面需要判断的字 = " + charSequence.subSequence(index, findMatchStart) + "，更改的字 = " + changedCharSequence);
        AppLogger.debug("检查情绪字的内容为:" + charSequence.subSequence(index, charSequence.length()));

        // Runs before the edit is applied, so groups whose text disappeared are dropped even when
        // no map was touched.
        removeEmotionTextGroupIfTextChanged(String.valueOf(charSequence));

        // This branch updates the maps but fires no preview event, unlike the other branch.
        if ("add".equals(operation)) {
            mEmotionEditableText.setText(String.valueOf(charSequence));
            mEmotionEditableText.updateEmotionTextMap(findMatchStart, changedCharSequence.length());
            addEmotionTextGroup(mEmotionEditableText, index);
        } else {
            // 删除/更新情绪字
            TextData.EmotionTextMap emotionTextMap = mEmotionEditableText.getEmotionTextMap(String.valueOf(changedCharSequence), findMatchStart);
            if (emotionTextMap != null) {
                AppLogger.debug("删除/更新内容为：" + changedCharSequence + ",影响到情绪字：" + mEmotionEditableText.getText(emotionTextMap));
                mEmotionEditableText.removeEmotionTextMap(emotionTextMap);
                removeEmotionTextGroup(new EmotionTextGroup(mEmotionEditableText.getText(emotionTextMap)));
            }

            // Must be computed before setText. Example: a stored length of 10 and a new length of
            // 7 give an offset of -3. Computing it afterwards would always give 0.
            int offset = charSequence.length() - mEmotionEditableText.getText().length();
            mEmotionEditableText.setText(String.valueOf(charSequence));

            AppLogger.debug("offset = " + offset);
            mEmotionEditableText.updateEmotionTextMap(findMatchStart, offset);

            fireEvent(VM_EVENT_UPDATE_EDIT_TEXT_PREVIEW);

            addEmotionTextGroup(mEmotionEditableText, index);
        }

        AppLogger.debug("mEmotionTextMapList = " + mEmotionEditableText.mEmotionTextMapList);
    }

    /**
     * Empty text clears the whole list. Otherwise the list is walked from the end, so removals by
     * index do not shift entries that have not been visited yet.
     */
    private void removeEmotionTextGroupIfTextChanged(String text) {
        List<EmotionTextGroup> emotionTextGroups = getBindingValue(KEY_EMOTION_TEXT);

        if (TextUtils.isEmpty(text)) {
            setBindingValue(KEY_EMOTION_TEXT, Collections.emptyList());
            return;
        }

        if (emotionTextGroups == null) {
            return;
        }

        List<EmotionTextGroup> groups = EmotionTextManager.getInstance().getGroups(text);
        for (int i = emotionTextGroups.size() - 1; i >= 0; i--) {
            EmotionTextGroup group = emotionTextGroups.get(i);
            if (groups.contains(group)) {
                continue;
            }

            // indexOf reads the current binding value, so the index already reflects earlier
            // removals in this loop.
            int index = indexOf(group);
            if (index >= 0) {
                setBindingValue(KEY_EMOTION_TEXT, ListRemoveUpdate.of(index));
            }
        }
    }

    // Walks back from findMatchStart and returns the nearest index covered by emotion text, else startIndex
    private int increaseIndexIfIsEmotionText(int startIndex, int findMatchStart) {
        // Both bounds of the loop below are inclusive, so the equal case would give the same
        // result. It returns early without consulting the text.
        if (startIndex == findMatchStart) {
            return startIndex;
        }

        for (int i = findMatchStart; i >= startIndex; i--) {
            if (this.mEmotionEditableText.contains(i)) {
                return i;
            }
        }

        return startIndex;
    }

    /**
     * Groups that are already listed are filtered out, and the update is sent only when new ones
     * remain, so an existing group is never appended a second time.
     */
    private void addEmotionTextGroup(EmotionEditableText text, int cursorIndex) {
        List<EmotionTextGroup> groups = EmotionTextManager.getGroupsFrom(text, cursorIndex);
        Iterator<EmotionTextGroup> iterator = groups.iterator();
        while (iterator.hasNext()) {
            EmotionTextGroup group = iterator.next();
            if (indexOf(group) >= 0) {
                iterator.remove();
            }
        }

        if (!CollectionUtil.isEmpty(groups)) {
            setBindingValue(KEY_EMOTION_TEXT, ListUpdate.of(groups));
        }
    }

    private void removeEmotionTextGroup(EmotionTextGroup group) {
        int index = indexOf(group);
        if (index != -1) {
            setBindingValue(KEY_EMOTION_TEXT, ListRemoveUpdate.of(index));
        }
    }

    /**
     * Returns -1 for a null group, a missing or empty list, or a group that is absent. Lookups
     * with a newly built group, as in onTextChanged, depend on EmotionTextGroup.equals.
     */
    private int indexOf(EmotionTextGroup group) {
        if (group == null) {
            return -1;
        }

        List<EmotionTextGroup> groups = getBindingValue(KEY_EMOTION_TEXT);
        if (CollectionUtil.isEmpty(groups)) {
            return -1;
        }

        return groups.indexOf(group);
    }
}
