/*
 * Moment-type draft whose constructor sets bizType to 7, the label under which
 * BaseArticleDraftInfo's adapter factory registers this class. Its Data payload holds the post
 * text, cover URLs, privacy flag, layout string, chosen theme and sticker ids.
 */
package com.draratro.android.edit.pojo;

import java.util.List;

/**
 * @desc 动态草稿
 */
public class MomentDraftInfo extends BaseArticleDraftInfo<MomentDraftInfo.Data> {

    public MomentDraftInfo(Long draftId) {
        super(draftId);
        // Must stay 7 to match the label registered in BaseArticleDraftInfo.JsonAdapterFactory.
        bizType = 7;
    }

    public static class Data extends BaseDraftData {

        public String content;

        public List<String> coverURLList;

        public boolean isPrivate;

        /**
         * 排版信息
         */
        public String decorateInfo;

        /**
         * 所使用的主题
         */
        public ThemeInfo selectedTheme;

        /**
         * 所使用的贴纸
         */
        public String stickerIds;

        /**
         * Prints title, tags and isAnonymous, which Data inherits from BaseDraftData, but leaves
         * out stickerIds.
         */
        @Override
        public String toString() {
            return "Data{" +
                    "content='" + content + '\'' +
                    ", coverURLList=" + coverURLList +
                    ", isPrivate=" + isPrivate +
                    ", decorateInfo='" + decorateInfo + '\'' +
                    ", selectedTheme=" + selectedTheme +
                    ", title='" + title + '\'' +
                    ", tags=" + tags +
                    ", isAnonymous=" + isAnonymous +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "MomentDraftInfo{" +
                ", draftId=" + draftId +
                ", data=" + data +
                ", bizType=" + bizType +
                '}';
    }
}
