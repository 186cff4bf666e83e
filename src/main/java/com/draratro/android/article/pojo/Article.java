/*
 * Data classes for an article as received for display: its text, an optional dub, cover images and
 * the sentences it is split into, on top of the fields inherited from BaseArticleInfo. Sharing
 * takes the image from the first cover URL and the description from the text content.
 */
package com.draratro.android.article.pojo;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.pojo.ContentItem;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Article extends BaseArticleInfo
{
    /**
     * 文章文字内容
     */
    public String content;
    /**
     * 文章配音
     */
    public Dub articleDub;
    /**
     * 文章封面图片
     */
    public List<String> coverURLList;
    /**
     * 文章包含句子
     */
    public List<Sentence> sentenceList;
    /**
     * 扩展信息
     */
    public Map<String, String> extra;

    /**
     * 文章中的一句话
     */
    public static class Sentence
    {
        /**
         * isLiked holds one of these values; isLiked() is true only for 1, so 0 and -1 both count
         * as not liked.
         */
        public static final int SENTENCE_LIKE = 1;
        public static final int SENTENCE_UNLIKE = -1;
        public String content;
        public long id;
        public int isSaying;
        public int likeNum;
        public List<String> likeUserAvatarList;
        public int isLiked;

        @Override
        public String toString()
        {
            return "Sentence{" +
                    "content='" + content + '\'' +
                    ", id=" + id +
                    ", isSaying=" + isSaying +
                    ", likeNum=" + likeNum +
                    ", likeUserAvatarList=" + likeUserAvatarList +
                    ", isLiked=" + isLiked +
                    '}';
        }

        public boolean isLiked()
        {
            return isLiked == SENTENCE_LIKE;
        }

        /**
         * Two sentences are equal when their ids match, whatever their content or like counts, so
         * lists and sets treat a refreshed copy of a sentence as the same entry; hashCode uses
         * only id to stay consistent with this.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            Sentence sentence = (Sentence) o;
            return id == sentence.id;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(id);
        }
    }

    /**
     * Voice-over attached to an article: its length, its title and the URL to play.
     */
    public static class Dub
    {
        /**
         * 配音时长
         */
        public long duration;
        /**
         * 配音标题
         */
        public String title;
        /**
         * 配音url
         */
        public String voiceUrl;

        @Override
        public String toString()
        {
            return "Dub{" +
                    "duration=" + duration +
                    ", title='" + title + '\'' +
                    ", voiceUrl='" + voiceUrl + '\'' +
                    '}';
        }
    }

    @Override
    public String shareImage()
    {
        return CollectionUtil.getFirst(coverURLList);
    }

    @Override
    public String shareDesc()
    {
        return ContentItem.getFirst100TextNewline(content);
    }

    @Override
    public String toString()
    {
        // Lists the article's own fields and the inherited BaseArticleInfo fields for logging.
        return "Article{" +
                "content='" + content + '\'' +
                ", articleDub=" + articleDub +
                ", coverURLList=" + coverURLList +
                ", sentenceList=" + sentenceList +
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
                ", publishState=" + publishState +
                ", progress=" + progress +
                '}';
    }
}
