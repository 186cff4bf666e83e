/*
 * Carries a user's ordinary and featured article counts, plus a source-only annotation whose
 * single constant, ARTICLE, equals 2.
 */
package com.draratro.android.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 用户的文章数信息
 */
public class UserCountInfo {

  @Retention(RetentionPolicy.SOURCE)
  public @interface Type {

    int ARTICLE = 2;
  }


  public int articleCount; //普通文章数量
  public int featureArticleCount; //特别关注文章数量

  @Override
  public String toString() {
    return "UserCountInfo{" +
        "articleCount=" + articleCount +
        ", featureArticleCount=" + featureArticleCount +
        '}';
  }
}
