/*
 * Type names for resources. Each value becomes a storage key suffix (key_res_<type>) and selects a
 * per-type directory.
 */
package com.gallavik.pin.module.edit.poster.element;

public @interface ResType {
    String FILTER = "filter";
    String EMOTION_TEXT = "emotion_text";
    String FONT = "font";
    String STICKER = "sticker";
    String TEMPLATE = "template";
    String TEXT_SAYING = "text_saying";
    String TEXT_STYLE = "text_style";
}
