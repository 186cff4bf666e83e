package com.gallavik.pin.lib.base.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * UI状态
 */
@Retention(RetentionPolicy.SOURCE)
public @interface UIState {
  /**
   * 加载中
   */
  String LOADING = "loading";
  /**
   * 加载失败
   */
  String ERROR = "error";
  /**
   * 加载成功
   */
  String SUCCESS = "success";
  /**
   * 数据为空
   */
  String EMPTY = "empty";
}
