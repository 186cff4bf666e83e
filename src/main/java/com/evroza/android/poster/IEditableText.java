/*
 * Text-editing contract for poster elements. A group forwards text, previews, fonts, colours and
 * sentence ids to implementers, reads their text, font and colour lists, and orders and splits
 * merged text by their text index, limits and cached logical counts.
 */
package com.evroza.android.poster;

import android.graphics.Typeface;

import androidx.annotation.Nullable;

import com.evroza.android.poster.model.EmotionEditableText;

import java.util.List;

public interface IEditableText {

    void updateText(EmotionEditableText text, boolean b);

    void updateTextPreview(EmotionEditableText text);

    void cancelTextEdit();

    void clearEmotionText();

    void updateFont(int fontId, Typeface font);

    void updateColor(int color);

    List<Integer> textFontIds();

    List<String> textColors();

    void reloadFont(List<Integer> fontList);

    @Nullable
    EmotionEditableText getText();

    boolean isSentence();

    void updateSentenceId(int id, int source);

    int textIndexInParent();

    int limitTextNum();

    int originalLogicalNum();

    int setOriginalLogicalNum(int logicalNum);
}
