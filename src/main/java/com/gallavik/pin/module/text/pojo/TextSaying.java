/*
 * Describes one quote as a downloadable IResource, identified and compared by sentenceId alone.
 * Its file name is the decimal sentence id, and isEmotionText turns the numeric flag into a
 * boolean.
 */
package com.gallavik.pin.module.text.pojo;

import com.gallavik.pin.module.edit.poster.element.IResource;

import java.util.Objects;

/**
 * 文字语录
 */
public class TextSaying implements IResource {

    public int sentenceId;
    public String content;
    public String meta;
    public String icon;
    public String resUrl;
    public String resMd5;
    // 是否为表情文字语录 1->是；0->否
    public int isEmotionText;
    public boolean selected;
    public String bgColor = "";

    @Override
    public String toString() {
        return "TextSaying{" +
                "sentenceId=" + sentenceId +
                ", content='" + content + '\'' +
                ", meta='" + meta + '\'' +
                ", icon='" + icon + '\'' +
                ", resUrl='" + resUrl + '\'' +
                ", resMd5='" + resMd5 + '\'' +
                ", isEmotionText=" + isEmotionText +
                ", selected=" + selected +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextSaying that = (TextSaying) o;
        // Only sentenceId counts, so the same quote with a different selected flag or content is
        // still equal. hashCode uses the same field.
        return sentenceId == that.sentenceId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sentenceId);
    }

    @Override
    public long id() {
        return sentenceId;
    }

    @Override
    public String type() {
        return "text_saying";
    }

    @Override
    public String downloadUrl() {
        return resUrl;
    }

    @Override
    public String md5() {
        return resMd5;
    }

    @Override
    public String fileName() {
        // Example: sentenceId 42 gives the file name "42".
        return getFileName(sentenceId);
    }

    public static String getFileName(long id) {
        return String.valueOf(id);
    }

    public boolean isEmotionText() {
        // Only the value 1 marks an emotion-text quote. 0, or any other value, reads as false.
        return isEmotionText == 1;
    }

}
