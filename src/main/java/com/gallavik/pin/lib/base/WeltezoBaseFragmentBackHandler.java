/*
 * Callback letting a fragment consume a back press before others.
 */
package com.gallavik.pin.lib.base;

public interface WeltezoBaseFragmentBackHandler {
  /**
   * 返回 true可以禁止后面回退的的fragment响应回退事件
   */
  boolean onBackPressed();
}
