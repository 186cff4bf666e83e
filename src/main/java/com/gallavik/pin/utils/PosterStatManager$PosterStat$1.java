package com.gallavik.pin.utils;

import androidx.core.util.Consumer;

import com.au.utils.collection.CollectionUtil;
import com.evroza.android.poster.model.TextData;

import java.util.List;

/**
 * Collects text, emotion ids and colours for each visited text element into the three lists passed
 * in; the lists are filled in place.
 */
final class PosterStatManager$PosterStat$1  implements Consumer<TextData> {

    final List textList;
    final List emotionTextIdList;
    final List textColorList;

    PosterStatManager$PosterStat$1(List textList, List emotionTextIdList, List textColorList) {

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
