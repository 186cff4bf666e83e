/*
 * Holds one search response: a page of matching users, a page of matching content items, and a
 * list of hashtags.
 */
package com.draratro.android.pojo;

import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.http.ListData;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.List;

public class AllSearchResult {
    //搜索结果
    public ListData<User> userInfoList;
    public ListData<ContentItem> articleList;
    //标签结果
    public List<HashTagInfo> hotTagList;
}
