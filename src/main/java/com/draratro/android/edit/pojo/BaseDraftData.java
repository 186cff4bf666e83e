/*
 * Holds the fields every draft's data shares: title, anonymous flag and chosen tags.
 */
package com.draratro.android.edit.pojo;

import com.weltezo.android.polo.HashTagInfo;

import java.util.List;

/**
 * 草稿内容的公共部分
 */
public class BaseDraftData {

    public String title;

    /**
     * 1: 匿名
     */
    public int isAnonymous;

    public List<HashTagInfo> tags;
}
