package com.draratro.android.module.vote.pojo;

import com.draratro.android.pojo.BizType;
import com.draratro.android.pojo.ContentItem;

import java.util.Objects;

/**
 * Feed item of a vote (contentType 11, payload "voteInfo").
 */
public class VoteContentItem extends ContentItem<VoteInfo> {

    public VoteInfo voteInfo;

    /**
     * Wraps a loaded vote; the item takes the vote's author and counts.
     */
    public static VoteContentItem construct(VoteInfo voteInfo) {
        VoteContentItem item = new VoteContentItem();
        item.contentType = BizType.VOTE;
        item.voteInfo = voteInfo;
        if (voteInfo != null) {
            item.userInfo = voteInfo.userInfo;
            item.commentCount = voteInfo.commentCount;
            item.shareCount = voteInfo.shareCount;
            item.shareUrl = voteInfo.shareUrl;
            item.tagList = voteInfo.tagList;
        }
        return item;
    }

    /**
     * Only the id is known: the detail page loads the rest.
     */
    public static VoteContentItem construct(long voteId) {
        VoteInfo voteInfo = new VoteInfo();
        voteInfo.id = voteId;
        return construct(voteInfo);
    }

    @Override
    public VoteInfo getData() {
        return voteInfo;
    }

    @Override
    public long createTime() {
        return voteInfo != null ? voteInfo.createTime : -1;
    }

    @Override
    public long postId() {
        return voteInfo == null ? -1L : voteInfo.id;
    }

    @Override
    public String title() {
        return voteInfo == null ? "" : voteInfo.title;
    }

    @Override
    public String shareTitle() {
        return voteInfo == null ? "" : voteInfo.title;
    }

    @Override
    public String shareUrl() {
        return voteInfo != null && voteInfo.shareUrl != null ? voteInfo.shareUrl : shareUrl;
    }

    /**
     * Two vote items are the same when the base fields and the vote id match.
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
        VoteContentItem that = (VoteContentItem) o;
        return postId() == that.postId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), postId());
    }

    @Override
    public String toString() {
        return "VoteContentItem{" +
                "voteInfo=" + voteInfo +
                '}';
    }
}
