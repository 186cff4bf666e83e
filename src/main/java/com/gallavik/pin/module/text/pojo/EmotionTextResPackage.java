/*
 * Describes the single emotion-text resource package as a downloadable IResource, taking its URL
 * and checksum from resUri and resMd5.
 */
package com.gallavik.pin.module.text.pojo;

import com.gallavik.pin.module.edit.poster.element.IResource;

/**
 * 表情文字资源包
 */
public class EmotionTextResPackage implements IResource {

    public static final int ID = 1;
    public static final String EMOTION_TEXT_FILE_NAME = "emotion_text.data";

    public String resMd5;
    public String resUri;

    @Override
    public String toString() {
        return "EmotionTextResPackage{" +
                "resMd5='" + resMd5 + '\'' +
                ", resUri='" + resUri + '\'' +
                '}';
    }

    @Override
    public long id() {
        // The id is fixed at 1, so every instance names the same resource.
        return ID;
    }

    @Override
    public String type() {
        return "emotion_text";
    }

    @Override
    public String downloadUrl() {
        return resUri;
    }

    @Override
    public String md5() {
        return resMd5;
    }

    @Override
    public String fileName() {
        // Yields "1", the string form of ID. EMOTION_TEXT_FILE_NAME is not involved here.
        return getFileName(id());
    }

    public static String getFileName(long id) {
        return String.valueOf(id);
    }

}
