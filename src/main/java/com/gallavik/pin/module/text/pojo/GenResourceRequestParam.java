/*
 * Builds the request body for a resource package from a template's element JSON, collecting the
 * fonts, stickers and emotion texts the template uses. createFromMeta parses the JSON into
 * elements, sorts them by z-order and hands them to analysis. analysis walks the elements
 * recursively and fills three shared output lists. Fonts are merged by id, with their texts
 * joined; sticker and emotion-text ids are appended as they are found.
 */
package com.gallavik.pin.module.text.pojo;

import android.text.TextUtils;

import com.au.utils.collection.CollectionUtil;
import com.google.gson.reflect.TypeToken;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.ElementType;
import com.evroza.android.poster.model.GroupData;
import com.evroza.android.poster.model.StickerData;
import com.evroza.android.poster.model.TextData;
import com.draratro.android.utils.GsonListStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取资源包请求参数
 */
public class GenResourceRequestParam {

    /**
     * 字体列表
     */
    public List<SimpleFontInfo> fontList;

    /**
     * 贴纸列表
     */
    public List<Integer> stickerList;

    /**
     * 表情文字列表
     */
    public List<Integer> emotionTextList;

    public GenResourceRequestParam(List<SimpleFontInfo> fontList, List<Integer> stickerList,
                                    List<Integer> emotionTextList) {
        this.fontList = fontList;
        this.stickerList = stickerList;
        this.emotionTextList = emotionTextList;
    }

    /**
     * 根据模板元素列表生成
     */
    public static GenResourceRequestParam createFromMeta(String meta) {
        // Null or empty meta, and JSON that parses to no elements, both give null rather than an
        // empty request.
        if (TextUtils.isEmpty(meta)) {
            return null;
        }

        Type type = new TypeToken<List<ElementData>>() {
        }.getType();

        List<ElementData> elements = GsonListStore.gson.fromJson(meta, type);
        // Sorting before the walk fixes the order in which ids are appended and font texts are
        // concatenated.
        ElementData.sortByZOrder(elements);

        if (CollectionUtil.isEmpty(elements)) {
            return null;
        }

        List<SimpleFontInfo> fontList = new ArrayList<>();
        List<Integer> stickerList = new ArrayList<>();
        List<Integer> emotionTextList = new ArrayList<>();

        analysis(elements, fontList, stickerList, emotionTextList);

        return new GenResourceRequestParam(fontList, stickerList, emotionTextList);
    }

    public static void analysis(List<ElementData> elements,
                                List<SimpleFontInfo> fontList,
                                List<Integer> stickerList,
                                List<Integer> emotionTextList) {
        // The three output lists are filled in place and shared across recursive calls, so nested
        // groups add to the same results.
        for (int i = 0; i < elements.size(); i++) {
            ElementData element = elements.get(i);

            if(element.type == ElementType.TEXT) {
                // The cast relies on each element's type field matching its actual class.
                TextData textData = (TextData) element;
                if(textData.font != null) {
                    boolean hasFontId = false;
                    for (SimpleFontInfo font : fontList) {
                        // Example: two text elements using font 7, with texts "Hi" and "Yo",
                        // produce a single entry with fontId 7 and text "HiYo". The linear search
                        // keeps one entry per font id.
                        if (font.fontId == textData.font.id) {
                            font.text += textData.font.text;
                            hasFontId = true;
                            break;
                        }
                    }

                    if(!hasFontId) {
                        fontList.add(new SimpleFontInfo(textData.font.id, textData.font.text));
                    }

                    // Emotion-text ids are collected only from text elements that have a font.
                    if(textData.font.emotionTextMapping != null) {
                        analysisEmotionText(textData.font.emotionTextMapping, emotionTextList);
                    }
                }
            } else if(element.type == ElementType.STICKER) {
                StickerData stickerData = (StickerData) element;
                // Id 0 is skipped. Repeats are kept, so a sticker used twice appears twice.
                if(stickerData.sticker != null && stickerData.sticker.id != 0) {
                    stickerList.add(stickerData.sticker.id);
                }
            } else if(element.type == ElementType.GROUP) {
                // 有 Group 情况，需递归
                analysis(((GroupData) element).children, fontList, stickerList, emotionTextList);
            }
        }
    }

    public static void analysisEmotionText(List<TextData.EmotionTextMap> emotionTextMapList, List<Integer> emotionTextList) {
        if(CollectionUtil.isEmpty(emotionTextMapList)){
            return;
        }

        for (int i = 0; i < emotionTextMapList.size(); i++) {
            TextData.EmotionTextMap textMap = emotionTextMapList.get(i);

            if(textMap != null){
                // Null map entries are skipped, and duplicate ids are kept.
                emotionTextList.add(textMap.id);
            }
        }
    }

    public static class SimpleFontInfo {

        public int fontId;
        public String text;

        public SimpleFontInfo(int fontId, String text) {
            this.fontId = fontId;
            this.text = text;
        }

    }

}
