/*
 * Pairs an editor ElementData with the resource path it uses; both are set through the
 * constructor.
 */
package com.gallavik.pin.module.edit.poster.pojo;

import com.evroza.android.poster.model.ElementData;

public class RecommendTextSayingDataInfo {

    public ElementData elementData;
    public String resPath;

    public RecommendTextSayingDataInfo(ElementData elementData, String resPath) {
        this.elementData = elementData;
        this.resPath = resPath;
    }
}
