/*
 * Holds one hot search word with the type and id of what it points to. As IStatContent it reports
 * bizType, name and bizId as content type, title and post id. It also carries a request id set
 * through RequestIdSupport.
 */
package com.draratro.android.pojo;

import com.draratro.android.stat.IStatContent;

public class SearchHotWord implements RequestIdSupport, IStatContent {

    private String reqId;

    public int bizType;
    public long bizId;

    public String name;
    public String jumpUrl;

    public SearchHotWord() {}

    public SearchHotWord(int bizType, long bizId, String name) {
        this.bizType = bizType;
        this.bizId = bizId;
        this.name = name;
    }

    @Override
    public void setRequestId(final String reqId) {
        this.reqId = reqId;
    }

    @Override
    public String getRequestId() {
        return this.reqId;
    }

    @Override
    public int contentType() {
        return bizType;
    }

    @Override
    public String title() {
        return name;
    }

    @Override
    public long postId() {
        return bizId;
    }
}
