/*
 * Source-retained int annotation listing content type codes. contentType fields hold these codes,
 * and ContentItem's JSON adapter keys its subtypes by them as strings, so each value must stay
 * unique.
 */
package com.draratro.android.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * ***************<p/>
 * 此定义已过时
 * <p/>
 * ***************<p/>
 * 存储各种业务类型
 * <p/>
 * 用于客户端区分不同类型的业务
 */
@Deprecated
@Retention(RetentionPolicy.SOURCE)
public @interface BizType {

    int INVALID = -1; // 无效的
    int AD = 15; // 广告

    int USER = 3;
    int TAG = 20;

    int TOPIC = 5;

    int ARTICLE = 7;
    int VOTE = 11;

    int FOLLOW = 12;

    // 音频资讯
    int AUDIO_ARTICLE = 13; // 音频文章

    int COURSE_ARTICLE = 14; // 课程

    int EVALUATION = 23;

    int ARTICLE_COMMENT = 8;
    int ANSWER_COMMENT = 18;
    int VOTE_COMMENT = 19;

    int COURSE_COMMENT = 17;

    int AUDIO_ARTICLE_COMMENT = 16;

    int ARTICLE_SAYING = 21;

    int CHAT = 4;

}
