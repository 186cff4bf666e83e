package com.draratro.android.pojo;

import com.weltezo.android.polo.AD;

/**
 * 广告内容 (contentType BizType.AD).
 */
public class AdContentItem extends ContentItem<AD> {
    public AD advertisingInfo;

    public static AdContentItem createAdContentItem(AD ad) {
        AdContentItem item = new AdContentItem();
        item.contentType = BizType.AD;
        item.advertisingInfo = ad;
        return item;
    }

    @Override
    public AD getData() {
        return advertisingInfo;
    }

    @Override
    public long createTime() {
        return advertisingInfo != null ? advertisingInfo.startTime : 0;
    }

    @Override
    public long postId() {
        return advertisingInfo != null ? advertisingInfo.id : 0;
    }

    @Override
    public String title() {
        return advertisingInfo != null ? advertisingInfo.location : null;
    }
}
