/*
 * Holds the hot search word list and hot hashtag list of one response.
 */
package com.draratro.android.pojo;

import com.weltezo.android.polo.HashTagInfo;

import java.util.List;

public class HotSearch {

    public List<SearchHotWord> hotSearchList;
    public List<HashTagInfo> hotTagList;

}
