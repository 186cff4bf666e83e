/*
 * Holds the text of one poster sprite: its index in the sprite list, its content and an emotion
 * mapping that may be null. The constructor keeps the given list reference as passed.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import com.evroza.android.poster.model.TextData;

import java.util.List;

public class TextContentInfo {
    public int textIndex;//对应posterdata的第几个sprite
    public String content;
    public List<TextData.EmotionTextMap> emotionMapping;//可能为空

    public TextContentInfo(int textIndex, String content, List<TextData.EmotionTextMap> emotionMapping) {
        this.textIndex = textIndex;
        this.content = content;
        this.emotionMapping = emotionMapping;
    }
}
