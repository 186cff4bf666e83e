package com.draratro.android.module.vote.pojo;

/**
 * One row of the vote editor's option list. Only type 2 rows are editable options.
 */
public class VoteOption {

    public String content;

    public int type;

    public VoteOption(String content, int type) {
        this.content = content;
        this.type = type;
    }
}
