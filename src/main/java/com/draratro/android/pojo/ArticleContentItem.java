/*
 * Models an article or moment in a content list. ArticleContentItem wraps an ArticleInfo and
 * answers the ContentItem title, id, time, image and share queries from it, falling back to empty,
 * -1 or null values when no info is set. ArticleInfo, HotSaying and HotComment are Parcelable, and
 * each writes and reads its fields in one fixed order. postPreloadArticle picks the ARTICLE items
 * out of a list. On an RxJava IO thread it asks ArticleWebViewManager to preload the first few,
 * choosing the moment or article path by showStyle.
 */
package com.draratro.android.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.au.utils.collection.CollectionUtil;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.gallavik.pin.module.user.userinfo.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ArticleContentItem extends ContentItem<ArticleContentItem.ArticleInfo> {

    /**
     * postPreloadArticle stops after this many items, so a list of six articles preloads only the
     * first four.
     */
    private static final int MAX_PRELOAD_DETAIL_DATA_COUNT = 4; // 预加载详情数据的数量

    /**
     * Article payload held in articleInfo, which also supplies card background colors through
     * IContentBg. Flag fields such as hasDub and isPrivate are ints where 1 means set.
     */
    public static class ArticleInfo implements Parcelable, IContentBg {
        public String abstractContent;
        public String previewContent;
        public String bigCoverURL;
        public List<String> coverURLList;
        public long createTime;
        public String title;
        public long id;
        public int hasDub;
        public int hasMoreContent;
        public int isPrivate; // 是否隐藏
        public int isAnonymous; // 是匿名
        public HotSaying hotSaying;
        public HotComment hotComment;

        // 用于瞬间card背景展示
        public String bannerImgURL;
        public String bannerColor;
        public String bodyColor;

        // 1 表示瞬间样式
        public int showStyle;
        public String shareUrl;

        /**
         * Uses the same two checks as getImageUrls: a non-empty big cover, or else a non-empty
         * cover list.
         */
        public boolean hasImageUrls() {
            return !TextUtils.isEmpty(bigCoverURL) || !CollectionUtil.isEmpty((Collection) coverURLList);
        }

        public boolean isPrivate() {
            return isPrivate == 1;
        }

        @Override
        public String bannerColor() {
            return bannerColor;
        }

        @Override
        public String bannerImgURL() {
            return bannerImgURL;
        }

        @Override
        public String bodyColor() {
            return bodyColor;
        }

        /**
         * Leaves out isPrivate, hasMoreContent, the banner and body colors, and shareUrl.
         */
        @Override
        public String toString() {
            return "ArticleInfo{" +
                    "abstractContent='" + abstractContent + '\'' +
                    ", previewContent='" + previewContent + '\'' +
                    ", bigCoverURL='" + bigCoverURL + '\'' +
                    ", coverURLList=" + coverURLList +
                    ", createTime=" + createTime +
                    ", title='" + title + '\'' +
                    ", id=" + id +
                    ", hasDub=" + hasDub +
                    ", isAnonymous=" + isAnonymous +
                    ", hotSaying=" + hotSaying +
                    ", hotComment=" + hotComment +
                    ", showStyle=" + showStyle +
                    '}';
        }

        public boolean hasDub() {
            return hasDub == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes in the order the Parcel constructor reads. A field added here must be read at the
         * same position there, or every later field is read shifted.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.abstractContent);
            dest.writeString(this.previewContent);
            dest.writeString(this.bigCoverURL);
            dest.writeStringList(this.coverURLList);
            dest.writeLong(this.createTime);
            dest.writeString(this.title);
            dest.writeLong(this.id);
            dest.writeInt(this.hasDub);
            dest.writeInt(this.isAnonymous);
            dest.writeParcelable(this.hotSaying, flags);
            dest.writeParcelable(this.hotComment, flags);
            dest.writeInt(this.showStyle);
            dest.writeInt(this.hasMoreContent);
            dest.writeInt(this.isPrivate);
            dest.writeString(this.bannerImgURL);
            dest.writeString(this.bannerColor);
            dest.writeString(this.bodyColor);
            dest.writeString(this.shareUrl);
        }

        public ArticleInfo() {
        }

        /**
         * Reads back in writeToParcel's order. The class loaders let the nested HotSaying and
         * HotComment parcelables be recreated.
         */
        protected ArticleInfo(Parcel in) {
            this.abstractContent = in.readString();
            this.previewContent = in.readString();
            this.bigCoverURL = in.readString();
            this.coverURLList = in.createStringArrayList();
            this.createTime = in.readLong();
            this.title = in.readString();
            this.id = in.readLong();
            this.hasDub = in.readInt();
            this.isAnonymous = in.readInt();
            this.hotSaying = in.readParcelable(HotSaying.class.getClassLoader());
            this.hotComment = in.readParcelable(HotComment.class.getClassLoader());
            this.showStyle = in.readInt();
            this.hasMoreContent = in.readInt();
            this.isPrivate = in.readInt();
            this.bannerImgURL = in.readString();
            this.bannerColor = in.readString();
            this.bodyColor = in.readString();
            this.shareUrl = in.readString();
        }

        /**
         * Identity is the article id alone, so two infos with the same id but different titles or
         * covers are equal. hashCode hashes that same id so the two stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ArticleInfo that = (ArticleInfo) o;
            return id == that.id;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }

        public static final Creator<ArticleInfo> CREATOR = new Creator<ArticleInfo>() {
            @Override
            public ArticleInfo createFromParcel(Parcel source) {
                return new ArticleInfo(source);
            }

            @Override
            public ArticleInfo[] newArray(int size) {
                return new ArticleInfo[size];
            }
        };
    }

    /**
     * Parcelled as content then id, in the same order on both sides.
     */
    public static class HotSaying implements Parcelable {
        public String content;
        public long id;

        @Override
        public String toString() {
            return "HotSaying{" +
                    "content='" + content + '\'' +
                    ", id=" + id +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.content);
            dest.writeLong(this.id);
        }

        public HotSaying() {
        }

        protected HotSaying(Parcel in) {
            this.content = in.readString();
            this.id = in.readLong();
        }

        public static final Creator<HotSaying> CREATOR = new Creator<HotSaying>() {
            @Override
            public HotSaying createFromParcel(Parcel source) {
                return new HotSaying(source);
            }

            @Override
            public HotSaying[] newArray(int size) {
                return new HotSaying[size];
            }
        };
    }

    /**
     * Parcelled as comment, user, id, then type; the Parcel constructor reads them back in the same
     * order.
     */
    public static class HotComment implements Parcelable {
        public String comment;  // 评论内容
        public User userInfo;  // 提交评论的
        public long id; // 评论id
        /**
         * Type is source-retained, so it only constrains the ints assigned in code; a value read
         * from a parcel is taken as is.
         */
        @Type
        public int type = Type.NORMAL; // 1 普通, 2 活动

        public HotComment() {
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
            int NORMAL = 1;
            int ACTIVITY = 2;
        }

        protected HotComment(Parcel in) {
            this.comment = in.readString();
            this.userInfo = in.readParcelable(User.class.getClassLoader());
            this.id = in.readLong();
            this.type = in.readInt();
        }

        /**
         * Omits type.
         */
        @Override
        public String toString() {
            return "HotComment{" +
                    "comment='" + comment + '\'' +
                    ", userInfo=" + userInfo +
                    ", id=" + id +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.comment);
            dest.writeParcelable(this.userInfo, flags);
            dest.writeLong(this.id);
            dest.writeInt(this.type);
        }

        public static final Creator<HotComment> CREATOR = new Creator<HotComment>() {
            @Override
            public HotComment createFromParcel(Parcel source) {
                return new HotComment(source);
            }

            @Override
            public HotComment[] newArray(int size) {
                return new HotComment[size];
            }
        };
    }

    /**
     * May be null. The accessors below check it and fall back to "", -1, null or the base empty
     * image list.
     */
    public ArticleInfo articleInfo;

    @Override
    public String title() {
        return articleInfo == null ? "" : articleInfo.title;
    }

    @Override
    public long postId() {
        return articleInfo == null ? -1L : articleInfo.id;
    }

    @Override
    public long createTime() {
        return articleInfo != null ? articleInfo.createTime : -1;
    }

    @Override
    public ArticleInfo getData() {
        return articleInfo;
    }

    /**
     * True only when info exists with showStyle 1. postPreloadArticle uses this to pick
     * preloadMoment over preloadArticle.
     */
    public boolean isMomentStyle() {
        return articleInfo != null && articleInfo.showStyle == 1;
    }

    /**
     * Prefers the single big cover and falls back to the cover list only when the big cover is
     * empty. For example, bigCoverURL "a" with covers ["b","c"] yields ["a"], while an empty big
     * cover yields ["b","c"].
     */
    @Override
    public List<String> getImageUrls() {
        if (articleInfo != null) {
            List<String> list = new ArrayList<>();
            if (!TextUtils.isEmpty(articleInfo.bigCoverURL)) {
                list.add(articleInfo.bigCoverURL);
            } else {
                if (!CollectionUtil.isEmpty((Collection) articleInfo.coverURLList)) {
                    list.addAll(articleInfo.coverURLList);
                }
            }
            return list;
        }
        return super.getImageUrls();
    }

    @Override
    public String shareDesc() {
        return articleInfo == null ? "" : articleInfo.previewContent;
    }

    @Override
    public String shareTitle() {
        return articleInfo == null ? "" : articleInfo.title;
    }

    /**
     * Unlike getImageUrls, looks only at the cover list and ignores bigCoverURL. It returns the
     * list's first entry, or null.
     */
    @Override
    public String shareImage() {
        if (articleInfo != null && articleInfo.coverURLList != null && !articleInfo.coverURLList.isEmpty()) {
            return articleInfo.coverURLList.get(0);
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "ArticleContentItem{" +
                "articleInfo=" + articleInfo +
                '}';
    }

    /**
     * Equal only when the base fields (contentType and publishInfo) match and the two infos have
     * the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) return false;
        ArticleContentItem that = (ArticleContentItem) o;
        return Objects.equals(articleInfo, that.articleInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), articleInfo);
    }

    /**
     * Does nothing on an empty list. Items are matched by contentType ARTICLE and then cast to
     * ArticleContentItem. ContentItem's JSON adapter and factory methods both map ARTICLE to this
     * class.
     */
    public static void postPreloadArticle(List<ContentItem> list) {
        if (CollectionUtil.isEmpty((Collection) list)) {
            return;
        }

        List<ContentItem> articleList = new ArrayList<>();
        int count = CollectionUtil.filter((Collection<ContentItem>) articleList, (Collection<ContentItem>) list,
                item -> item.contentType() == BizType.ARTICLE);

        if (count > 0) {
            // The preload calls run on the RxJava IO scheduler, off the caller's thread, and only
            // when count is above zero.
            io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    int index = 0;
                    for (ContentItem item : articleList) {
                        if (((ArticleContentItem) item).isMomentStyle()) {
                            ArticleWebViewManager.getInstance().preloadMoment(item.postId());
                        } else {
                            ArticleWebViewManager.getInstance().preloadArticle(item.postId());
                        }
                        // Counting after the preload call means exactly
                        // MAX_PRELOAD_DETAIL_DATA_COUNT items are preloaded before the break, or
                        // fewer if the list is shorter.
                        index++;
                        if (index >= MAX_PRELOAD_DETAIL_DATA_COUNT) {
                            break;
                        }

                    }
                }
            });
        }
    }
}
