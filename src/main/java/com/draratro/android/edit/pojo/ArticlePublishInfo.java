package com.draratro.android.edit.pojo;

import com.draratro.android.publish.pojo.BasePublishInfo;

/**
 * 文章/动态的发布信息. The id is the draft id; the whole object is saved as JSON in the draft's
 * upload file, so an unfinished publish can go on after a restart.
 */
public class ArticlePublishInfo extends BasePublishInfo {

    /**
     * 草稿id
     */
    public Long draftId;

    public ArticlePublishInfo(Long draftId) {
        super(draftId);
        this.draftId = draftId;
    }

    @Override
    public String toString() {
        return "ArticlePublishInfo{" +
                "id=" + id +
                ", draftId=" + draftId +
                ", bizType=" + bizType +
                ", state=" + state +
                ", currentProgress=" + currentProgress +
                '}';
    }
}
