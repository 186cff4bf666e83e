/*
 * Hash tag with an added isSelected flag, compared and hashed by id alone, so two copies differing
 * only in name or selection are equal.
 */
package com.draratro.android.edit.pojo;

import com.weltezo.android.polo.HashTagInfo;

import java.util.Objects;

/**
 * @Desc 分类 下的 标签
 */
public class CategoryTagInfo extends HashTagInfo {

    public boolean isSelected;

    public CategoryTagInfo() {
        super();
    }

    /**
     * Copies only id, contentCount, name and viewCount from the source; isSelected starts false.
     */
    public CategoryTagInfo(HashTagInfo hashTagInfo) {
        super();
        id = hashTagInfo.id;
        contentCount = hashTagInfo.contentCount;
        name = hashTagInfo.name;
        viewCount = hashTagInfo.viewCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CategoryTagInfo that = (CategoryTagInfo) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
