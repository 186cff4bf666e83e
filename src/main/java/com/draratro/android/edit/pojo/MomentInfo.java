/*
 * Published moment built on Article, adding a layout map and the chosen theme. Its toString lists
 * the fields it inherits, covering content, counts, timestamps and publish state.
 */
package com.draratro.android.edit.pojo;

import com.draratro.android.article.pojo.Article;

import java.util.Map;

public class MomentInfo extends Article {

    /**
     * 排版信息
     */
    public Map<String, Object> decorateInfo;

    /**
     * 所使用的主题
     */
    public ThemeInfo selectedTheme;

    /**
     * Omits decorateInfo, selectedTheme and isPrivate. Of the fields it prints, content,
     * articleDub, coverURLList, sentenceList and extra come from Article, and the others come from
     * BaseArticleInfo.
     */
    @Override
    public String toString() {
        return "MomentInfo{" +
                ", content='" + content + '\'' +
                ", articleDub=" + articleDub +
                ", coverURLList=" + coverURLList +
                ", sentenceList=" + sentenceList +
                ", extra=" + extra +
                ", id=" + id +
                ", title='" + title + '\'' +
                ", shareUrl='" + shareUrl + '\'' +
                ", commentCount=" + commentCount +
                ", shareCount=" + shareCount +
                ", likeCount=" + likeCount +
                ", isFeatured=" + isFeatured +
                ", isLiked=" + isLiked +
                ", createTime=" + createTime +
                ", auditStatus=" + auditStatus +
                ", tagList=" + tagList +
                ", userInfo=" + userInfo +
                ", abstractContent='" + abstractContent + '\'' +
                ", isAnonymous=" + isAnonymous +
                ", score=" + score +
                ", publishState=" + publishState +
                ", progress=" + progress +
                '}';
    }
}
