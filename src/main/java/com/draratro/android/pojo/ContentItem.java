/*
 * Base for feed and search content entries. It holds shared counts, author, tags and publish info,
 * while subclasses supply the payload through getData and the title, id and time accessors. Gson
 * decodes it through JsonAdapterFactory, which picks a subclass from the contentType field. Static
 * factories build items locally from publish, draft or vote data, filling the author from the
 * current UserSession. syncLikeCountAfterInteract updates the like state from a fresh count.
 */
package com.draratro.android.pojo;

import android.os.Parcel;
import android.text.TextUtils;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.MomentInfo;
import com.draratro.android.edit.pojo.ThemeInfo;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.stat.IStatContent;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

/**
 * 内容实体的基类
 */
@JsonAdapter(ContentItem.JsonAdapterFactory.class)
public abstract class ContentItem<T> implements IItemType, IShare, RequestIdSupport, IStatContent {

    public int contentType; // 内容类型, 取值见 BizType
    @SerializedName("userInfo")
    public User userInfo;
    public int shareCount;
    public int commentCount;
    public int likeCount;
    public int isLiked; // 表示点赞的状态，0：未点赞，1：以点赞
    public List<HashTagInfo> tagList;
    public int itemType = 0; // item type
    /**
     * Set by createContentItem(ArticlePublishInfo) and compared in equals.
     */
    public ArticlePublishInfo publishInfo; // 发布时的内容
    public String shareUrl; // 发布时缓存下 shareUrl

    /**
     * True for both the course and the audio-article codes.
     */
    public boolean isAudio() {
        return contentType == BizType.COURSE_ARTICLE ||
                contentType == BizType.AUDIO_ARTICLE;
    }

    public ContentItem() {
    }

    public abstract T getData();

    public abstract long createTime();

    /**
     * Compares only contentType and publishInfo. Subclasses add their own payload, as
     * ArticleContentItem does with the article id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContentItem<?> that = (ContentItem<?>) o;
        return contentType == that.contentType &&
                Objects.equals(publishInfo, that.publishInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contentType, publishInfo);
    }

    @Override
    public String toString() {
        return "ContentItem{" +
                "contentType=" + contentType +
                ", userInfo=" + userInfo +
                ", shareCount=" + shareCount +
                ", commentCount=" + commentCount +
                ", likeCount=" + likeCount +
                ", tagList=" + tagList +
                ", itemType=" + itemType +
                ", publishInfo=" + publishInfo +
                '}';
    }

    /**
     * Reads contentType, user, the share, comment and like counts, then tags, so a matching writer
     * must use this order. isLiked, itemType, publishInfo and shareUrl are not restored.
     */
    protected ContentItem(Parcel in) {
        this.contentType = in.readInt();
        this.userInfo = in.readParcelable(User.class.getClassLoader());
        this.shareCount = in.readInt();
        this.commentCount = in.readInt();
        this.likeCount = in.readInt();
        this.tagList = new ArrayList<HashTagInfo>();
        in.readList(this.tagList, HashTagInfo.class.getClassLoader());
    }

    @Override
    public int itemType() {
        return this.itemType;
    }

    @Override
    public int contentType() {
        return this.contentType;
    }

    @Override
    public String shareTitle() {
        return null;
    }

    @Override
    public String shareDesc() {
        return null;
    }

    @Override
    public String shareImage() {
        return null;
    }

    @Override
    public String shareUrl() {
        return this.shareUrl;
    }

    @Override
    public void setRequestId(final String reqId) {
        this.requestId = reqId;
    }

    /**
     * Request id set through RequestIdSupport and kept with the item; it is not read from a
     * parcel.
     */
    private String requestId;

    @Override
    public String getRequestId() {
        return this.requestId;
    }

    /**
     * Default is an immutable empty list; subclasses with images override it.
     */
    public List<String> getImageUrls() {
        return Collections.emptyList();
    }

    /**
     * 根据发布信息生成item
     */
    public static ContentItem createContentItem(ArticlePublishInfo publishInfo) {
        // Returns null when the manager cannot build the info, and also for any bizType other than
        // ARTICLE or AUDIO_ARTICLE. Only an item that is built gets the session user and the tags.
        BaseArticleInfo translateInfo =
                ArticlePublishManager.getInstance().buildArticleInfo(publishInfo);
        if (null == translateInfo) {
            return null;
        }

        ContentItem contentItem = null;
        if (publishInfo.bizType == BizType.ARTICLE) {
            ArticleContentItem article = new ArticleContentItem();
            article.contentType = BizType.ARTICLE;
            article.articleInfo = createArticleInfo(translateInfo);
            article.publishInfo = publishInfo;
            contentItem = article;
        } else if (publishInfo.bizType == BizType.AUDIO_ARTICLE) {
            AudioArticleContentItem audio = new AudioArticleContentItem();
            audio.contentType = BizType.AUDIO_ARTICLE;
            audio.setData(createAudioArticleInfo(translateInfo));
            AppLogger.debug("createContentItem " + audio.getData());
            audio.publishInfo = publishInfo;
            contentItem = audio;
        }

        if (null != contentItem) {
            User userInfo = UserSession.getInstance().getUser();
            contentItem.userInfo = userInfo;
            contentItem.tagList = translateInfo.tagList;
        }
        return contentItem;
    }

    /**
     * Anything that is not an Article becomes an audio item. Unlike the publish-info overload,
     * this copies shareUrl and leaves publishInfo unset.
     */
    public static ContentItem createContentItem(BaseArticleInfo translateInfo) {
        if (translateInfo instanceof Article) {
            ArticleContentItem article = new ArticleContentItem();
            article.contentType = BizType.ARTICLE;
            article.articleInfo = createArticleInfo(translateInfo);
            article.tagList = translateInfo.tagList;
            User userInfo = UserSession.getInstance().getUser();
            article.userInfo = userInfo;
            article.shareUrl = translateInfo.shareUrl;
            return article;
        } else {
            AudioArticleContentItem audio = new AudioArticleContentItem();
            audio.contentType = BizType.AUDIO_ARTICLE;
            audio.setData(createAudioArticleInfo(translateInfo));
            audio.tagList = translateInfo.tagList;
            User userInfo = UserSession.getInstance().getUser();
            audio.userInfo = userInfo;
            audio.shareUrl = translateInfo.shareUrl;
            return audio;
        }
    }

    /**
     * A MomentInfo input gets showStyle 1, a text preview and the theme card colors, but no title;
     * any other input gets its title. Covers are copied only from an Article.
     */
    private static ArticleContentItem.ArticleInfo createArticleInfo(final BaseArticleInfo articleInfo) {
        if (null == articleInfo) {
            return null;
        }
        ArticleContentItem.ArticleInfo info = new ArticleContentItem.ArticleInfo();
        info.abstractContent = articleInfo.abstractContent;
        info.id = articleInfo.id;
        info.createTime = articleInfo.createTime;
        info.isPrivate = articleInfo.isPrivate;

        if (articleInfo instanceof MomentInfo) {
            info.showStyle = 1;
            MomentInfo moment = (MomentInfo) articleInfo;
            if (!TextUtils.isEmpty(moment.content)) {
                info.previewContent = getFirst100TextNewline(moment.content);
            }

            ThemeInfo selectedTheme = moment.selectedTheme;
            if (selectedTheme != null) {
                info.bannerColor = selectedTheme.cardBannerColor;
                info.bannerImgURL = selectedTheme.cardBannerImg;
                info.bodyColor = selectedTheme.cardBodyColor;
            }
        } else {
            info.title = articleInfo.title;
        }
        info.isAnonymous = articleInfo.isAnonymous;

        if (articleInfo instanceof Article) {
            Article article = (Article) articleInfo;
            info.coverURLList = article.coverURLList;
        }

        return info;
    }

    // 获取瞬间去除html后前100个字，且全是换行
    public static String getFirst100TextNewline(String content) {
        // With one or no body element, the raw content, tags included, is cut to 100 chars.
        // Otherwise the paragraphs are joined with CRLF and cut to 100 chars; for example
        // <p>a</p><p>b</p><p>c</p> yields b\r\nc\r\n.
        if (TextUtils.isEmpty(content)) return "";
        Elements elements = Jsoup.parse(content).body().children();
        if (elements.size() <= 1) return content.length() > 100 ? content.substring(0, 100) : content;

        StringBuffer buffer = new StringBuffer();
        int count = 0;
        // Starts at 1, so the first body element never appears in the preview. Only non-empty p
        // elements are counted, and the loop stops after the fourth one.
        for (int i = 1; i < elements.size(); i++) {
            String html = elements.get(i).html();
            if (!TextUtils.isEmpty(html) && elements.get(i).tag().getName().equals("p")) {
                buffer.append(html).append("\r\n");
                count++;
            }
            if (count > 3) break;  // 当前判断逻辑要防止全是空标签
        }
        return buffer.length() > 100 ? buffer.substring(0, 100) : buffer.toString();
    }

    /**
     * Always sets id, time, title and anonymity. Cover and audio fields come only from an
     * AudioDetail.
     */
    private static AudioArticleInfo createAudioArticleInfo(BaseArticleInfo info) {
        if (null == info) {
            return null;
        }
        AudioArticleInfo articleInfo = new AudioArticleInfo();
        articleInfo.id = info.id;
        articleInfo.createTime = info.createTime;
        articleInfo.title = info.title;
        articleInfo.isAnonymous = info.isAnonymous;
        if (info instanceof AudioDetail) {
            AudioDetail detail = (AudioDetail) info;
            articleInfo.coverUrl = detail.coverUrl;

            AudioArticleInfo.AudioInfo audioInfo = new AudioArticleInfo.AudioInfo();
            audioInfo.duration = detail.audioInfo.duration;
            audioInfo.voiceUrl = detail.audioInfo.voiceUrl;
            articleInfo.audioInfo = audioInfo;
        }
        return articleInfo;
    }

    /**
     * A vote gets the session user but no tags or publish info.
     */
    public static VoteContentItem createContentItem(VoteInfo voteInfo) {
        VoteContentItem voteContentItem = new VoteContentItem();
        voteContentItem.contentType = BizType.VOTE;
        voteContentItem.voteInfo = voteInfo;
        User userInfo = UserSession.getInstance().getUser();
        voteContentItem.userInfo = userInfo;
        return voteContentItem;
    }

    /**
     * Registered with the JSON adapter through registerUnknownType; its accessors return 0 or
     * null.
     */
    public static class UnknownItem extends ContentItem {

        @Override
        public long postId() {
            return 0;
        }

        @Override
        public Object getData() {
            return null;
        }

        @Override
        public long createTime() {
            return 0;
        }

        @Override
        public String title() {
            return null;
        }
    }

    public static class JsonAdapterFactory extends RuntimeTypeAdapterFactory<ContentItem> {

        public JsonAdapterFactory() {
            // Discriminates on the contentType JSON field. Each subtype key is the code as a
            // string, so ARTICLE is keyed "7".
            super(ContentItem.class, "contentType", true);
            registerUnknownType(ContentItem.UnknownItem.class);

            registerSubtype(ArticleContentItem.class, String.valueOf(BizType.ARTICLE));
            registerSubtype(VoteContentItem.class, String.valueOf(BizType.VOTE));
            registerSubtype(AdContentItem.class, String.valueOf(BizType.AD));
            registerSubtype(AudioArticleContentItem.class, String.valueOf(BizType.AUDIO_ARTICLE));
            registerSubtype(CourseContentItem.class, String.valueOf(BizType.COURSE_ARTICLE));
        }
    }

    /**
     * Infers the like state from the direction of the count. With likeCount 5, a count of 6 sets
     * isLiked to 1 and returns true; 4 sets it to 0 and returns true; 5 leaves isLiked alone and
     * returns false. likeCount is set to count in every case.
     */
    public boolean syncLikeCountAfterInteract(int count) {
        boolean changed = false;
        if (count > likeCount) {
            isLiked = 1;
            changed = true;
        } else if (count < likeCount) {
            isLiked = 0;
            changed = true;
        }
        likeCount = count;
        return changed;
    }
}
