/*
 * Integer codes for how a search keyword was entered; SOURCE retention means the annotation is
 * used only for compile-time checks.
 */
package com.draratro.android.search;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 搜索页面的关键词输入方式。
 */

@Retention(RetentionPolicy.SOURCE)
public @interface SearchType {
  int INVALID = 0;
  int USER_INPUT = 1;
  int LATEST = 2;
  int HOT_WORD = 3;
}
