/*
 * Holds a long-article draft: the shared draft fields plus the html body and the local image paths
 * used in it, with toString for logs.
 */
package com.draratro.android.edit.pojo;

import java.util.List;

/**
 * @desc 长文章草稿 (ArticleEditActivity). Saved with bizType 7 like a moment draft.
 */
public class ArticleDraftInfo extends BaseArticleDraftInfo<ArticleDraftInfo.Data> {

    /**
     * 正文中的本地图片
     */
    public List<String> imageLocalPathList;

    public ArticleDraftInfo(Long draftId) {
        super(draftId);
        // Assigned after super(draftId), so it replaces any value the base constructor set.
        bizType = 7;
    }

    public static class Data extends BaseDraftData {

        /**
         * 正文 (html)
         */
        public String content;

        @Override
        public String toString() {
            // Lists the shared fields together with the html body, which is printed in full.
            return "Data{" +
                    "title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", tags=" + tags +
                    ", isAnonymous=" + isAnonymous +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Prints draftId, the data and the image paths; bizType is left out.
        return "ArticleDraftInfo{" +
                "draftId=" + draftId +
                ", data=" + data +
                ", imageLocalPathList=" + imageLocalPathList +
                '}';
    }
}
