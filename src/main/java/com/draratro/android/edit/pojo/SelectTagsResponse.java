package com.draratro.android.edit.pojo;

import com.weltezo.android.polo.HashTagInfo;

import java.util.List;

/**
 * The tags picked for the editor page (JS addTags result).
 */
public class SelectTagsResponse {

    public List<HashTagInfo> hasTags;

    public SelectTagsResponse(List<HashTagInfo> hasTags) {
        this.hasTags = hasTags;
    }
}
