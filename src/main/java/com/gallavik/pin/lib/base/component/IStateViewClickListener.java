/*
 * Click callbacks for the error and empty state views.
 */
package com.gallavik.pin.lib.base.component;

import android.view.View;

/**
 * UI状态的点击事件
 */
public interface IStateViewClickListener {
  void onErrorClick(View view);

  void onEmptyClick(View view);
}
