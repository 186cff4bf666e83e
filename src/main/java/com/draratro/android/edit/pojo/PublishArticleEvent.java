package com.draratro.android.edit.pojo;

/**
 * Posted by ArticlePublishManager on start, progress, failure and success of a publish. article is
 * built from the draft, or the server's article once published.
 */
public class PublishArticleEvent {

    public long localArticleId;

    public ArticlePublishInfo articlePublishInfo;

    public BaseArticleInfo article;

    public PublishArticleEvent(long localArticleId, ArticlePublishInfo articlePublishInfo, BaseArticleInfo article) {
        this.localArticleId = localArticleId;
        this.articlePublishInfo = articlePublishInfo;
        this.article = article;
    }
}
