/*
 * Callback for a view that can scroll its content back to the top.
 */
package com.gallavik.pin.lib.base;

/**
 * 回到顶部的滚动事件
 */
public interface WeltezoScrollToTopHandler {
  void scrollToTop();
}
