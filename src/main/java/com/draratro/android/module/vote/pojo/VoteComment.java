package com.draratro.android.module.vote.pojo;

import com.draratro.android.article.pojo.Comment;

/**
 * 投票的评论 (bizType 11): the comment plus the option its author voted for.
 */
public class VoteComment extends Comment {

    /**
     * 评论者投的选项, 0 表示未投票
     */
    public long votedOptionId;
}
