/*
 * Gson model of one comment with its author, the replied-to user, content, an optional image, like
 * and reply counts, and nested replies.
 */
package com.draratro.android.article.pojo;

import com.google.gson.annotations.JsonAdapter;
import com.weltezo.android.polo.ScoreLevel;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;
import com.draratro.android.module.vote.pojo.VoteComment;
import com.draratro.android.pojo.IUserScore;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.List;

/**
 * 评论对象(Comment)
 */
@JsonAdapter(Comment.JsonAdapterFactory.class)
public class Comment implements IUserScore
{
    /**
     * Deserialization picks the concrete class from the bizType field. The label 11 yields
     * VoteComment, matching the vote case in CommentModel.getDetailType, and Comment itself is
     * registered as the unknown-type class.
     */
    public static class JsonAdapterFactory extends RuntimeTypeAdapterFactory<Comment>
    {
        public JsonAdapterFactory()
        {
            super(Comment.class, "bizType", true);

            registerUnknownType(Comment.class);

            registerSubtype(VoteComment.class, String.valueOf(11));
        }
    }

    /**
     * id
     */
    public long id;
    /**
     * 发布时间(unix时间戳 ms)
     */
    public long createTime;
    /**
     * 业务类型
     */
    public int bizType;
    /**
     * 评论者
     */
    public User fromUserInfo;
    /**
     * 被评论者(即被回复的评论)
     */
    public User toUserInfo;

    /**
     * 内容
     */
    public String content;
    /**
     * 评论图片url
     */
    public String imgUrl;
    /**
     * 点赞数
     */
    public int likeNum;
    /**
     * 子评论数
     */
    public int subCommentNum;

    /**
     * 子评论列表
     */
    public List<Comment> subCommentList;
    /**
     * 精选评论 1:精选 0:非精选
     */
    public int isFeatured;
    /**
     * 是否喜欢 1:已赞
     */
    public int isLiked;

    /**
     * 评论分
     */
    public int score;

    @Override
    public int score()
    {
        return score;
    }

    @Override
    public ScoreLevel scoreLevel()
    {
        // No score level is provided; callers of scoreLevel get null.
        return null;
    }
}
