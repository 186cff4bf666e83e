/*
 * Generic draft holder pairing a draft id with a typed data payload. Its nested Gson adapter
 * factory reads the bizType field to choose the concrete class, mapping label 7 to MomentDraftInfo
 * and label 13 to AudioArticleDraftInfo.
 */
package com.draratro.android.edit.pojo;

import com.google.gson.annotations.JsonAdapter;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;

/**
 * @desc 基础文章 草稿
 */
@JsonAdapter(BaseArticleDraftInfo.JsonAdapterFactory.class)
public class BaseArticleDraftInfo<T extends BaseDraftData> {

    /**
     * 草稿id
     */
    public Long draftId;

    public T data;

    /**
     * 业务类型，用于区分草稿子类型
     */
    public int bizType;

    public BaseArticleDraftInfo(Long draftId) {
        this.draftId = draftId;
    }

    /**
     * 判断草稿是否合法
     */
    public boolean isLegal() {
        // Always true at this level, so any draft counts as legal unless a subclass overrides
        // this.
        return true;
    }

    public static class JsonAdapterFactory extends RuntimeTypeAdapterFactory<BaseArticleDraftInfo> {
        public JsonAdapterFactory() {
            super(BaseArticleDraftInfo.class, "bizType", true);
            registerSubtype(MomentDraftInfo.class, String.valueOf(7));
            registerSubtype(AudioArticleDraftInfo.class, String.valueOf(13));
        }
    }

}
