/*
 * A list row with no data behind it: the constructor sets itemType 1, and every accessor returns
 * null or 0.
 */
package com.draratro.android.pojo;

/**
 * Placeholder row shown while a list loads (itemType 1).
 */
public class ContentPlaceHolderItem extends ContentItem<Object> {

    public ContentPlaceHolderItem() {
        itemType = 1;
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
    public long postId() {
        return 0;
    }

    @Override
    public String title() {
        return null;
    }
}
