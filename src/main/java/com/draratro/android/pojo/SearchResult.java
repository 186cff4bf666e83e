/*
 * Holds a search response's content items and matching users.
 */
package com.draratro.android.pojo;

import com.gallavik.pin.module.user.userinfo.User;

import java.util.List;

/**
 * 搜索结果
 */
public class SearchResult {

    public List<ContentItem> contentList;

    public List<User> users;

}
