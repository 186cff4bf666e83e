/*
 * Builds analytics parameters describing how a poster was edited and sends them when publishing
 * succeeds. PosterStat.create compares the original template's JSON against the draft's PosterData
 * and the live Poster, and marks texts, colours, emotion texts, themes, filter and template as
 * template-provided or user-changed. Callers store a PosterStat per editId with putStat, and may
 * queue an extra StatEvent per draftId with putPendingStat. The singleton's publish listener looks
 * up the published draft, sends a "save_suc" event built by toParamMap, then sends and drops any
 * queued event for that draft. A static currentStat separately remembers the last stat created or
 * applied.
 */
package com.gallavik.pin.utils;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.GroupElement;
import com.evroza.android.poster.IEditableText;
import com.evroza.android.poster.ImageElement;
import com.evroza.android.poster.Poster;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ElementType;
import com.evroza.android.poster.model.GroupData;
import com.evroza.android.poster.model.ImageData;
import com.evroza.android.poster.model.PosterData;
import com.evroza.android.poster.model.TextData;
import com.evroza.android.utils.ElementUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.utils.GsonListStore;
import com.gallavik.pin.lib.DefaultActivityLifecycleCallbacks;
import com.gallavik.pin.module.edit.poster.PosterDraftInfo;
import com.gallavik.pin.module.edit.poster.manager.DraftManager;
import com.gallavik.pin.module.edit.poster.pojo.PosterInfo;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.edit.poster.publish.PosterPublishManager;
import com.gallavik.pin.module.edit.poster.publish.PublishInfo;
import com.gallavik.pin.module.edit.poster.publish.SimplePosterPublishListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 以 editId 为 key 保存编辑过程的 PosterStat，发布成功后发送对应的统计事件。
 */
public class PosterStatManager {

    /**
     * Holds stats keyed by editId until a publish of that edit succeeds; the listener removes the
     * entry right after sending save_suc, so each stored stat is reported once.
     */
    private Map<String, PosterStat> statsByEditId = new HashMap<>();

    /**
     * Extra events queued per draftId and sent once, after the save_suc event of a successful
     * publish for that draft; each event's params map must be non-null and writable, because the
     * listener adds to it.
     */
    private Map<Long, StatEvent> pendingStatsByDraftId = new HashMap<>();

    /**
     * The holder class is initialised on the first getInstance call, so the manager and its
     * publish listener are created lazily and only once per process.
     */
    private static class SingletonHolder {
        private static final PosterStatManager instance = new PosterStatManager();
    }

    private PosterStatManager() {
        // Registering here ties the listener to the singleton's lifetime; there is no matching
        // removal.
        registerPublishListener();
    }

    public static PosterStatManager getInstance() {
        return SingletonHolder.instance;
    }

    private void registerPublishListener() {
        PosterPublishManager.getInstance().addListener(new SimplePosterPublishListener() {
            @Override
            public void onSuccess(PublishInfo publishInfo, Object o) {
                // The publish payload must be a PosterInfo, otherwise this cast throws
                // ClassCastException.
                onPublished(publishInfo, (PosterInfo) o);
            }

            public void onPublished(PublishInfo info, PosterInfo publishPosterInfo) {
                super.onSuccess(info, publishPosterInfo);

                AppLogger.debug("draftId = " + info.draftId);
                // With no draft for this id nothing is sent, and any stored stat or queued event
                // stays in the maps.
                PosterDraftInfo draft = DraftManager.getInstance().getDraft(info.draftId);
                if (draft == null) {
                    return;
                }
                StatUtil.StatEventBuilder saveSucEvent = StatUtil.newEvent("edit_page", "save_suc");
                PosterStat stat = getStat(draft.editId);
                // Without a stored stat the event still carries edit_id, so the save can be
                // matched to its edit.
                if (stat == null) {
                    saveSucEvent.put("edit_id", draft.editId);
                } else {
                    saveSucEvent.putAll(PosterStatManager.toParamMap(stat));
                }
                // photo_id is added after putAll, so it is present whether or not a stat exists.
                saveSucEvent.put("photo_id", String.valueOf(publishPosterInfo.photoId));
                saveSucEvent.send();
                AppLogger.debug("send success stat");
                removeStat(draft.editId);

                // Quick exit when nothing is queued, avoiding the lookup below.
                if (CollectionUtil.isEmpty(pendingStatsByDraftId)) {
                    return;
                }
                if (pendingStatsByDraftId.containsKey(draft.draftId)) {
                    StatEvent statEvent = pendingStatsByDraftId.get(draft.draftId);
                    if (statEvent == null) {
                        pendingStatsByDraftId.remove(info.draftId);
                        return;
                    }
                    statEvent.params.put("template_id", "" + publishPosterInfo.photoId);
                    StatUtil.newEvent(statEvent.page, statEvent.action)
                            .putAll(statEvent.params)
                            .send();
                    pendingStatsByDraftId.remove(draft.draftId);
                }

            }
        });
    }

    public void putStat(PosterStat stat) {
        statsByEditId.put(stat.editId, stat);
    }

    public void putPendingStat(Long draftId, StatEvent statEvent) {
        pendingStatsByDraftId.put(draftId, statEvent);
    }

    /**
     * Returns null when no stat was stored for editId or it was already removed by a publish.
     */
    public PosterStat getStat(String editId) {
        return statsByEditId.get(editId);
    }

    public PosterStat removeStat(String editId) {
        return statsByEditId.remove(editId);
    }

    /**
     * Static, so shared by all callers regardless of the singleton; it is null until one of the
     * three setters below runs, and createStat stores null when the draft is null.
     */
    private static PosterStat currentStat;

    public static PosterStat getCurrentStat() {
        return currentStat;
    }

    public static PosterStat createStat(PosterDraftInfo draft, Poster poster) {
        currentStat = PosterStat.create(draft, poster);
        return currentStat;
    }

    /**
     * Same as createStat but returns the parameters; a null draft yields an empty map and clears
     * currentStat.
     */
    public static Map<String, String> createStatParams(PosterDraftInfo draft, Poster poster) {
        PosterStat stat = PosterStat.create(draft, poster);
        currentStat = stat;
        return PosterStatManager.toParamMap(stat);
    }

    public static Map<String, String> applyStat(PosterStat stat) {
        currentStat = stat;
        return PosterStatManager.toParamMap(stat);
    }

    /**
     * Returns an empty map for a null draft; otherwise only edit_id and edit_source, whose values
     * may themselves be null.
     */
    public static Map<String, String> getDraftParams(PosterDraftInfo draft) {
        Map<String, String> map = new HashMap<>();
        if (draft != null) {
            map.put("edit_id", draft.editId);
            map.put("edit_source", draft.editSource);
        }
        return map;
    }

    /**
     * 生成 editId：设备 id + 时间戳（有模板时再加模板 id）
     */
    public static String generateStatId(Template template) {
        String deviceId = com.ut.device.UTDevice.getUtdid(AppContext.get());
        // Example: with templateId 0 or no template the id is "<device>_<millis>"; with templateId
        // 42 it becomes "<device>_<millis>_42".
        if (template == null || template.templateId <= 0) {
            return deviceId + "_" + System.currentTimeMillis();
        } else {
            return deviceId + "_" + System.currentTimeMillis() + "_" + template.templateId;
        }
    }

    /**
     * Example: editId "a" and taskId "7" give "a_7"; null arguments are appended as "null".
     */
    public static String joinKey(String editId, String taskId) {
        return editId + "_" + taskId;
    }

    /**
     * Snapshot of one edit's statistics; the source fields hold codes from TemplateSource, Source
     * and EmotionTextSource, and zero means the value was never set.
     */
    public static class PosterStat {
        // 编辑器 id
        String editId;

        // 编辑来源
        String editSource;

        // 模板 id
        int templateId;

        /**
         * One of TemplateSource; stays 0 when the draft has no template.
         */
        int templateSource;

        // 滤镜 id
        long filterId;

        /**
         * Source.TEMPLATE or Source.USER from applyFilter; stays 0 when posterData has no
         * top-level image sprite.
         */
        int filterSource;

        // 文字
        List<String> texts;

        /**
         * Source.TEMPLATE when the draft's texts match the template's as sets, otherwise
         * Source.USER.
         */
        int textSource;

        // 文案主题：ElementData#textTemplateId
        List<Integer> textThemeIds;

        /**
         * Compares top-level theme ids only, as sets.
         */
        int textThemeSource;

        // 文字颜色：TextData#textColor
        List<String> textColors;

        /**
         * Compares per-text colours as sets, so reordering colours still counts as template.
         */
        int textColorSource;

        // 图片特效
        public String effectId;

        // 特效编辑：有蒙版为 1，否则为 2
        public int effectEdit;

        // 底图样品
        int photoSample;

        // 表情-文字
        List<Integer> emotionTextIds;

        /**
         * Stays 0 when the draft has no posterData; toParamMap omits the emotiontext_edit key in
         * that case.
         */
        @EmotionTextSource
        int emotionTextSource;

        // 文案 id 及其来源，按元素顺序一一对应
        List<Integer> sentenceIds;

        /**
         * Parallel to sentenceIds: the source at index i belongs to the id at index i.
         */
        List<Integer> sentenceSources;

        /**
         * Returns null only for a null draft; with no original template every baseline list is
         * empty and the baseline filter id is -1.
         */
        @Nullable
        public static PosterStat create(PosterDraftInfo draft, Poster poster) {
            if (draft == null) {
                return null;
            }
            PosterStat stat = new PosterStat();
            stat.editId = draft.editId;
            stat.editSource = draft.editSource;
            stat.photoSample = draft.photoSample;

            // -1 stands for "no original filter"; applyFilter treats any value at or below zero as
            // none.
            long originalFilterId = -1L;
            List<String> originalTextList = new ArrayList<>();
            List<String> originalTextColorList = new ArrayList<>();
            List<Integer> originalEmotionTextIdList = new ArrayList<>();
            List<Integer> originalTextThemeIds = new ArrayList<>();
            int originalTemplateId = -1;
            Template originalTemplate = draft.originalTemplate;
            if (originalTemplate != null) {

                originalTemplateId = originalTemplate.templateId;

                // When parsing gives null the baseline collection is skipped and all original
                // lists stay empty.
                PosterData originalPosterData = GsonListStore.gson.fromJson(originalTemplate.meta, PosterData.class);

                if (originalPosterData != null) {

                    List<ElementData> sprites = originalPosterData.sprites;
                    // Only top-level sprites are checked and the last image sprite wins, so an
                    // image inside a group does not set the baseline filter.
                    for (ElementData sprite : sprites) {
                        if (sprite.type == ElementType.IMAGE) {
                            ImageData imageData = (ImageData) sprite;
                            originalFilterId = imageData.getFilterId();
                        }
                    }

                    // 文字 + 颜色 + 表情
                    forEachText(sprites, textData -> {
                        // The colour is added even when there is no editable text, so the colour
                        // list can be longer than the text list.
                        if (textData.emotionEditableText() != null) {
                            // text
                            originalTextList.add(textData.emotionEditableText().getText());
                            // 表情
                            List<TextData.EmotionTextMap> list = textData.emotionEditableText().mEmotionTextMapList;
                            if (!CollectionUtil.isEmpty(list)) {
                                for (TextData.EmotionTextMap emotionTextMap : list) {
                                    originalEmotionTextIdList.add(emotionTextMap.id);
                                }
                            }
                        }
                        // 颜色
                        originalTextColorList.add(textData.textColor());
                    });

                    // 文字主题
                    forEachElement(sprites, elementData -> {
                        // Every non-null theme id counts here, as on the draft side.
                        if (elementData.textTemplateId != null) {
                            originalTextThemeIds.add(elementData.textTemplateId);
                        }
                    });

                }
            }

            if (poster != null) {
                // Without a poster or an image element effectEdit stays 0 and effectId null, so
                // toParamMap omits both.
                ImageElement imageElement = poster.getFirstElementOfType(ElementType.IMAGE);
                if (imageElement != null) {
                    stat.effectEdit = imageElement.hasMask() ? 1 : 2;
                    if (!CollectionUtil.isEmpty(imageElement.getEffectIds())) {
                        // Effect ids are joined with the ",,,," separator of joinList.
                        stat.effectId = joinList(imageElement.getEffectIds());
                    }
                }
            }

            Template template = draft.template;
            if (template != null) {

                stat.templateId = template.templateId;
                // Recommendation is checked first: original 12, current 12 and isRecommendTemplate
                // true gives RECOMMEND (2); original -1 can never give TEMPLATE.
                if (draft.isRecommendTemplate) {
                    stat.templateSource = TemplateSource.RECOMMEND;
                } else if (originalTemplateId > 0
                        && originalTemplateId == template.templateId) {
                    stat.templateSource = TemplateSource.TEMPLATE;
                } else {
                    stat.templateSource = TemplateSource.USER;
                }

            }
            PosterData posterData = draft.posterData;
            // Without posterData only edit, effect and template fields are filled; all text,
            // colour, theme and sentence data stays unset.
            if (posterData != null) {
                // 文字 + 颜色 + 表情
                List<String> textList = new ArrayList<>();
                List<String> textColorList = new ArrayList<>();
                List<Integer> emotionTextIdList = new ArrayList<>();
                List<Integer> textThemeIds = new ArrayList<>();
                forEachText(posterData.sprites, textData -> {
                    if (textData.emotionEditableText() != null) {

                        // text
                        textList.add(textData.emotionEditableText().getText());

                        // 表情
                        List<TextData.EmotionTextMap> list = textData.emotionEditableText().mEmotionTextMapList;
                        if (!CollectionUtil.isEmpty(list)) {
                            for (TextData.EmotionTextMap emotionTextMap : list) {
                                emotionTextIdList.add(emotionTextMap.id);
                            }
                        }

                    }

                    // 颜色
                    textColorList.add(textData.textColor());
                });

                // 滤镜、 文字主题
                long finalOriginalFilterId = originalFilterId;
                // originalFilterId is reassigned above, so the lambda needs this effectively final
                // copy; each top-level image sprite calls applyFilter and the last one decides
                // filterId and filterSource.
                forEachElement(posterData.sprites, elementData -> {
                    // 文字主题
                    if (elementData.textTemplateId != null) {
                        textThemeIds.add(elementData.textTemplateId);
                    }
                    // 滤镜
                    applyFilter(elementData, stat, finalOriginalFilterId);
                });


                // 文字
                setTextSource(stat, originalTextList, textList);

                // 文字颜色
                setTextColorSource(stat, originalTextColorList, textColorList);

                // 表情
                setEmotionTextSource(stat, originalEmotionTextIdList, emotionTextIdList);

                // 文字主题
                setTextThemeSource(stat, originalTextThemeIds, textThemeIds);

                // Sentences are walked through groups recursively, unlike the filter and theme
                // pass above.
                applySentences(stat, posterData.sprites);

                // apply text from the editable elements of the poster
                if (poster != null && !CollectionUtil.isEmpty(poster.getAllElements())) {
                    // This replaces texts, textColors and emotionTextIds with values from the live
                    // poster's editable elements, while the source codes set above still come from
                    // posterData; with no poster those three fields stay null.
                    applyEditableTexts(poster.getAllElements(), stat);
                }
                // textThemeIds is only assigned here, so it stays null when there is no
                // posterData.
                stat.textThemeIds = textThemeIds;
            }
            return stat;
        }

        /**
         * Examples: original -1 and current 0 give TEMPLATE; original 5 and current 5 give
         * TEMPLATE; original 5 and current 0, or original -1 and current 7, give USER. Non-image
         * elements leave stat untouched and return false.
         */
        private static boolean applyFilter(@NonNull ElementData elementData, @NonNull PosterStat stat, long originalFilterId) {
            boolean isImageData = elementData.type == ElementType.IMAGE;
            if (isImageData) {
                stat.filterId = ((ImageData) elementData).getFilterId();

                if (originalFilterId <= 0 && stat.filterId <= 0) {
                    stat.filterSource = Source.TEMPLATE;
                } else if (originalFilterId == stat.filterId) {
                    stat.filterSource = Source.TEMPLATE;
                } else {
                    stat.filterSource = Source.USER;
                }
            }
            return isImageData;
        }

        /**
         * LinkedHashMap keeps each id at its first position while put replaces its source: entries
         * (10,1), (11,2), (10,3) give sentenceIds [10, 11] and sentenceSources [3, 2].
         */
        private static void applySentences(@NonNull PosterStat stat, @NonNull List<ElementData> elementDataList) {
            // 有重复的，保留最后一个
            LinkedHashMap<Integer, Integer> sentenceMap = new LinkedHashMap<>();
            for (ElementData elementData : elementDataList) {
                collectSentences(elementData, sentenceMap);
            }

            if (!sentenceMap.isEmpty()) {
                // Results are appended to any lists already present; create starts with both null,
                // so they hold only this call's entries.
                if (stat.sentenceIds == null) {
                    stat.sentenceIds = new ArrayList<>();
                }
                if (stat.sentenceSources == null) {
                    stat.sentenceSources = new ArrayList<>();
                }
                for (Map.Entry<Integer, Integer> entry : sentenceMap.entrySet()) {
                    stat.sentenceIds.add(entry.getKey());
                    stat.sentenceSources.add(entry.getValue());
                }
            }
        }

        /**
         * Examples: original [5] and current [] give CANCLE; both empty give TEMPLATE, since two
         * empty lists compare as equal; original [5] and current [6] give USER.
         */
        private static void setEmotionTextSource(@NonNull PosterStat stat, @NonNull List<Integer> originalEmotionTextIdList, List<Integer> emotionTextIdList) {
            if (!CollectionUtil.isEmpty(originalEmotionTextIdList)
                    && CollectionUtil.isEmpty(emotionTextIdList)) {
                stat.emotionTextSource = EmotionTextSource.CANCLE;
            } else if (sameElements(originalEmotionTextIdList, emotionTextIdList)) {
                stat.emotionTextSource = EmotionTextSource.TEMPLATE;
            } else {
                stat.emotionTextSource = EmotionTextSource.USER;
            }
        }

        private static void setTextColorSource(@NonNull PosterStat stat, @NonNull List<String> originalTextColorList, List<String> textColorList) {
            if (sameElements(originalTextColorList, textColorList)) {
                stat.textColorSource = Source.TEMPLATE;
            } else {
                stat.textColorSource = Source.USER;
            }
        }

        private static void setTextSource(@NonNull PosterStat stat, @NonNull List<String> originalTextList, List<String> textList) {
            boolean isSame = sameElements(originalTextList, textList);
            if (isSame) {
                stat.textSource = Source.TEMPLATE;
            } else {
                stat.textSource = Source.USER;
            }
            AppLogger.debug("originalTextList = " + originalTextList
                    + ",textList = " + textList
                    + ",isSame = " + (stat.textSource == Source.TEMPLATE));
        }

        private static void setTextThemeSource(@NonNull PosterStat stat,
                                               @NonNull List<Integer> originalTextThemeIds,
                                               List<Integer> textThemeIds) {
            if (sameElements(originalTextThemeIds, textThemeIds)) {
                stat.textThemeSource = Source.TEMPLATE;
            } else {
                stat.textThemeSource = Source.USER;
            }
        }

        /**
         * 只是最后的才生效
         */
        private static void collectSentences(@NonNull ElementData elementData,
                                             @NonNull LinkedHashMap<Integer, Integer> sentenceMap) {
            // Entries with source NONE are skipped; a group's own entry is added before its
            // children's, so a child with the same id overrides the group's source.
            if (elementData.isSentence() && elementData.sentenceSource != SentenceSource.NONE) {
                sentenceMap.put(elementData.sentenceId, elementData.sentenceSource);
            }
            if (elementData instanceof GroupData) {
                for (ElementData child : ((GroupData) elementData).children) {
                    collectSentences(child, sentenceMap);
                }
            }
        }

        /**
         * Empty texts are dropped and only the first colour of each element is kept, so the three
         * lists need not line up index by index.
         */
        private static void applyEditableTexts(@NonNull List<PosterElement> elementList, @NonNull PosterStat stat) {
            List<String> textList = new ArrayList<>();
            List<String> textColorList = new ArrayList<>();
            List<Integer> emotionTextIdList = new ArrayList<>();
            forEachEditableText(elementList, new Consumer<IEditableText>() {
                @Override
                public void accept(IEditableText text) {
                    String content;
                    // A null text counts as empty content and is therefore not added.
                    if (text.getText() != null) {
                        content = text.getText().getText();
                    } else {
                        content = "";
                    }
                    if (!TextUtils.isEmpty(content)) {
                        textList.add(content);
                    }
                    // 只取第一个颜色
                    int colorCount = text.textColors().size();
                    List<TextData.EmotionTextMap> emotionTextMaps = null;
                    String color;
                    if (colorCount >= 1) {
                        // An empty or missing first colour is skipped.
                        color = text.textColors().get(0);
                    } else {
                        color = null;
                    }
                    if (!TextUtils.isEmpty(color)) {
                        textColorList.add(color);
                    }
                    if (text.getText() != null) {
                        emotionTextMaps = text.getText().mEmotionTextMapList;
                    }
                    if (!CollectionUtil.isEmpty(emotionTextMaps)) {
                        for (TextData.EmotionTextMap emotionTextMap : emotionTextMaps) {
                            emotionTextIdList.add(emotionTextMap.id);
                        }
                    }
                }
            });
            stat.texts = textList;
            stat.textColors = textColorList;
            stat.emotionTextIds = emotionTextIdList;
        }

        @Override
        public String toString() {
            // Only editId, editSource and templateId are printed; the other fields are left out.
            return "PosterStat{" +
                    "edit_id='" + editId + '\'' +
                    ", edit_source='" + editSource + '\'' +
                    ", template_id=" + templateId +
                    '}';
        }

        /**
         * Visits only the given list, without descending into group children.
         */
        private static void forEachElement(@NonNull List<ElementData> elementDataList, Consumer<ElementData> action) {
            for (ElementData elementData : elementDataList) {
                action.accept(elementData);
            }
        }

        /**
         * Recurses into GROUP elements and passes each TEXT element on; other types are ignored,
         * and each type tag must match the element's class for the casts to succeed.
         */
        private static void forEachText(@NonNull List<ElementData> elementDataList, Consumer<TextData> action) {
            for (ElementData elementData : elementDataList) {
                if (elementData.type == ElementType.GROUP) {
                    // 递归
                    forEachText(((GroupData) elementData).children, action);
                } else if (elementData.type == ElementType.TEXT) {
                    action.accept((TextData) elementData);
                }
            }
        }

        /**
         * Compares as sets, ignoring order and counts: ["a","a","b"] and ["b","a"] are equal; two
         * nulls are equal, and one null is unequal to anything.
         */
        private static <T> boolean sameElements(List<T> list1, List<T> list2) {
            if (list1 == null && list2 == null) {
                return true;
            }
            if (list1 == null || list2 == null) {
                return false;
            }
            return list1.containsAll(list2) && list2.containsAll(list1);
        }

        private static void forEachEditableText(@NonNull List<PosterElement> elementList, Consumer<IEditableText> action) {
            for (PosterElement element : elementList) {

                // An editable text element is passed on and not searched further; only
                // non-editable group elements are searched recursively.
                if (ElementUtils.isEditable2(element) && element instanceof IEditableText) {
                    // text
                    IEditableText text = ((IEditableText) element);
                    action.accept(text);

                } else if (element instanceof GroupElement) {
                    // 递归处理
                    forEachEditableText(((GroupElement) element).getAllElements(), action);
                }

            }
        }

        static final class TextCollector implements Consumer<TextData> {

            final List textList;
            final List emotionTextIdList;
            final List textColorList;

            TextCollector(List textList, List emotionTextIdList, List textColorList) {

                this.textList = textList;
                this.emotionTextIdList = emotionTextIdList;
                this.textColorList = textColorList;
            }

            @Override
            public void accept(TextData textData) {
                if (textData.emotionEditableText() != null) {

                    // text
                    textList.add(textData.emotionEditableText().getText());

                    // 表情
                    List<TextData.EmotionTextMap> list = textData.emotionEditableText().mEmotionTextMapList;
                    if (!CollectionUtil.isEmpty(list)) {
                        for (TextData.EmotionTextMap emotionTextMap : list) {
                            emotionTextIdList.add(emotionTextMap.id);
                        }
                    }

                }

                // 颜色
                textColorList.add(textData.textColor());
            }
        }

    }

    /**
     * Never returns null; ids and lists appear only when positive or non-empty, while the
     * template, filter, text, theme and colour source codes are always present, even as "0".
     */
    @NonNull
    public static Map<String, String> toParamMap(PosterStat stat) {

        Map<String, String> map = new HashMap<>();
        if (stat == null) {
            return map;
        }
        map.put("edit_id", stat.editId);
        if (stat.templateId > 0) {
            map.put("template_id", String.valueOf(stat.templateId));
        }
        map.put("template_source", String.valueOf(stat.templateSource));

        if (stat.filterId > 0) {
            map.put("filter_id", String.valueOf(stat.filterId));
        }
        map.put("filter_source", String.valueOf(stat.filterSource));

        if (!CollectionUtil.isEmpty(stat.texts)) {
            map.put("text", joinList(stat.texts));
        }
        map.put("text_source", String.valueOf(stat.textSource));

        if (!CollectionUtil.isEmpty(stat.textThemeIds)) {
            map.put("text_theme_id", joinList(stat.textThemeIds));
        }
        map.put("text_theme_source", String.valueOf(stat.textThemeSource));

        if (!CollectionUtil.isEmpty(stat.textColors)) {
            map.put("text_color", joinList(stat.textColors));
        }
        map.put("text_color_source", String.valueOf(stat.textColorSource));

        if (!TextUtils.isEmpty(stat.effectId)) {
            map.put("effect_id", String.valueOf(stat.effectId));
        }
        if (stat.effectEdit > 0) {
            map.put("effect_edit", String.valueOf(stat.effectEdit));
        }
        if (!CollectionUtil.isEmpty(stat.emotionTextIds)) {
            map.put("emotiontext_id", joinList(stat.emotionTextIds));
        }
        if (stat.emotionTextSource > 0) {
            map.put("emotiontext_edit", String.valueOf(stat.emotionTextSource));
        }
        // edit_source and edit_id are put as-is, so their map values may be null.
        map.put("edit_source", stat.editSource);
        map.put("photo_sample", String.valueOf(stat.photoSample));

        if (!CollectionUtil.isEmpty(stat.sentenceIds)) {
            map.put("sentence_id", joinList(stat.sentenceIds));
        }

        if (!CollectionUtil.isEmpty(stat.sentenceSources)) {
            map.put("sentence_source", joinList(stat.sentenceSources));
        }

        return map;
    }

    /**
     * Example: [1, 2, 3] gives "1,,,,2,,,,3"; the final substring trims the 4-character separator
     * left after the last item; null or empty gives "".
     */
    public static <T> String joinList(List<T> list) {
        if (CollectionUtil.isEmpty(list)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (T item : list) {
            sb.append(item);
            sb.append(",,,,");
        }
        return sb.substring(0, sb.length() - 4);
    }

    /**
     * Codes for the emotiontext_edit parameter; CANCLE means the template had emotion texts and
     * the draft has none.
     */
    @Retention(RetentionPolicy.RUNTIME)
    private @interface EmotionTextSource {
        int TEMPLATE = 1;
        int USER = 2;
        int CANCLE = 3;
    }

    /**
     * Sentence source codes read from ElementData; collectSentences skips NONE.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SentenceSource {
        int NONE = 0;
        int TEMPLATE = 1;
        int SENTENCE_LIB = 2;
        int STYLE = 3;
    }

    /**
     * Codes for template_source, chosen in create with RECOMMEND checked before TEMPLATE.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface TemplateSource {
        int TEMPLATE = 1;
        int RECOMMEND = 2;
        int USER = 3;
    }

    /**
     * Shared two-value code for the filter, text, theme and colour source parameters.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface Source {
        int TEMPLATE = 1;
        int USER = 2;
    }

    static class NoOpActivityLifecycleCallbacks implements DefaultActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
