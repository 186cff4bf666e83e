/*
 * Abstract base for article records. Its public fields carry server data plus local publish state
 * and progress. The IShare and IUserScore methods expose these fields: the title and shareUrl are
 * used for sharing, and the raw score is reported unchanged.
 */
package com.draratro.android.edit.pojo;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.ScoreLevel;
import com.draratro.android.pojo.IShare;
import com.draratro.android.pojo.IUserScore;
import com.gallavik.pin.module.user.userinfo.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

/**
 * @desc 基础帖子信息
 */
public abstract class BaseArticleInfo implements IShare, IUserScore {

    /**
     * Source-retained set of int constants meant for publishState; the compiler does not enforce
     * them, so the int field can hold any value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
        int NONE = 0;
        int PUBLISHING = 1;
        int SUCCEEDED = 2;
        int FAILED = 3;
    }

    public static final int NO_ID = -1;

    public long id;

    public String title;

    public String shareUrl;

    public int commentCount;

    public int shareCount;

    public int likeCount;

    public int isFeatured;

    public int isLiked;

    public long createTime;

    public int auditStatus;

    /**
     * Starts as an immutable empty list, so a new list must be assigned before any tag is added.
     */
    public List<HashTagInfo> tagList = Collections.emptyList();

    public User userInfo;

    public String abstractContent;

    /**
     * 是否匿名
     */
    public int isAnonymous;

    public int score;

    public int publishState = State.NONE;

    public int progress;

    public int isPrivate;

    /**
     * Only exactly 1 counts as private; 0, 2 or any other value yields false.
     */
    public boolean isPrivate() {
        return isPrivate == 1;
    }

    @Override
    public int score() {
        return score;
    }

    @Override
    public ScoreLevel scoreLevel() {
        return null;
    }

    @Override
    public String shareTitle() {
        return title;
    }

    @Override
    public String shareDesc() {
        return null;
    }

    @Override
    public String shareImage() {
        return null;
    }

    @Override
    public String shareUrl() {
        return shareUrl;
    }
}
