/*
 * Tab entry for the emotion feed that adds icon, selected-state icon, background color and English
 * name strings to Emotion, plus a copy constructor.
 */
package com.gallavik.pin.module.edit.poster.pojo;

/**
 * 情绪瀑布流一级tab
 */
public class EmotionTabData extends Emotion {

    public String iconUrl = "";
    public String selectionIconUrl = ""; //选中状态icon
    public String bgColor = "";
    public String enName = "";

    public EmotionTabData() {
    }

    public EmotionTabData(EmotionTabData newTab) {
        super(newTab);
        // With a null source the four fields here keep their empty-string defaults rather than
        // becoming null.
        if (newTab != null) {
            this.iconUrl = newTab.iconUrl;
            this.selectionIconUrl = newTab.selectionIconUrl;
            this.bgColor = newTab.bgColor;
            this.enName = newTab.enName;
        }
    }
}
