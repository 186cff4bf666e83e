/*
 * Collects every emotion text that shares one display string, so a single matched position in a
 * sentence can offer several emotion text choices. Equality and hashing use only that string, not
 * the members.
 */
package com.gallavik.pin.module.text.emotion;

import com.gallavik.pin.module.text.pojo.EmotionText;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 与情绪字文本相同的分组，比如：“打死”这个情绪字文本，
 * 可对应 “打死1”, “打死2” 等多个情绪字，
 * 由这些情绪字组成一个分组，
 * 便于查询一个位置可以匹配多个情绪字
 */
public class EmotionTextGroup {

    public static final EmotionTextGroup TAG = new EmotionTextGroup(EmotionTextGroup.class.getSimpleName());

    public String text;
    public List<EmotionText> emotionTexts;

    /**
     * With a null source, both fields stay null. Otherwise the member list is always a new list of
     * new EmotionText objects built from the source's members, and it stays empty when the source
     * list is null.
     */
    public EmotionTextGroup(EmotionTextGroup group) {
        if (group != null) {
            this.text = group.text;
            this.emotionTexts = new ArrayList<>();
            List<EmotionText> list = group.emotionTexts;
            if (list != null) {
                for (EmotionText text : list) {
                    emotionTexts.add(new EmotionText(text));
                }
            }
        }
    }

    public EmotionTextGroup(String text) {
        this.text = text;
        this.emotionTexts = new ArrayList<>(1);
    }

    public EmotionTextGroup(String text, EmotionText value) {
        this.text = text;
        emotionTexts = new ArrayList<>(1);
        emotionTexts.add(value);
    }

    /**
     * Null is ignored, and a missing list is created lazily. contains relies on
     * EmotionText.equals, so a member equal to an existing one is not added a second time.
     */
    public void addEmotionText(EmotionText text) {

        if (text == null) {
            return;
        }
        if (emotionTexts == null) {
            emotionTexts = new ArrayList<>();
        }
        if (!emotionTexts.contains(text)) {
            emotionTexts.add(text);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmotionTextGroup group = (EmotionTextGroup) o;
        // Two groups with the same text but different members compare equal. This matches the
        // group map's one-group-per-text rule.
        return Objects.equals(text, group.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text);
    }

    @Override
    public String toString() {
        // Reports only the member count, so long groups still log as one short line.
        return "EmotionTextGroup{" +
                "text='" + text + '\'' +
                ", emotionTextList=" + emotionTexts.size() +
                '}';
    }
}
