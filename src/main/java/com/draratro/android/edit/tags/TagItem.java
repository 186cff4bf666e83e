package com.draratro.android.edit.tags;

import com.weltezo.android.polo.HashTagInfo;

/**
 * One tag in the tag dialog's lists; the item views show getTagName() ("prop_TAG_NAME").
 */
public class TagItem {

    public HashTagInfo hashTagInfo;

    public String name;

    public TagItem(HashTagInfo hashTagInfo) {
        this.hashTagInfo = hashTagInfo;
        this.name = hashTagInfo != null && hashTagInfo.name != null ? hashTagInfo.name : "";
    }

    public String getTagName() {
        return name;
    }
}
