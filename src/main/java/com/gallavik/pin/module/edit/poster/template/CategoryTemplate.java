/*
 * Wraps a Template for the category list, copying its fields and adding per-item list state for
 * selection, downloading and a first emotion text.
 */
package com.gallavik.pin.module.edit.poster.template;

import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.text.pojo.EmotionText;

public class CategoryTemplate extends Template {

    public boolean isSelected;
    public EmotionText firstEmotionText;
    public boolean isDownloading;

    /**
     * A null template leaves every field at its default. List fields such as fontList are shared
     * by reference rather than duplicated, and the three extra fields are not set here.
     */
    public CategoryTemplate(Template template) {
        if (template != null) {
            this.scene = template.scene;
            this.emotion = template.emotion;
            this.icon = template.icon;
            this.imgUrl = template.imgUrl;
            this.meta = template.meta;
            this.name = template.name;
            this.resUrl = template.resUrl;
            this.resMd5 = template.resMd5;
            this.templateId = template.templateId;
            this.hashTag = template.hashTag;
            this.userInfo = template.userInfo;
            this.isFeatured = template.isFeatured;
            this.isOfficial = template.isOfficial;
            this.isFoggy = template.isFoggy;
            this.isEmotionText = template.isEmotionText;
            this.fontList = template.fontList;
            this.hasEffect = template.hasEffect;

        }
    }
}
