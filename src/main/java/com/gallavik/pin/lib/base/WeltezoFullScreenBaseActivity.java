/*
 * Puts an activity into full-screen mode by hiding the status and navigation bars whenever its
 * window gains focus. It uses immersive-sticky flags on KitKat and later and low-profile flags
 * before that, and showSystemUI brings the bars back.
 */
package com.gallavik.pin.lib.base;

import android.os.Build;
import android.view.View;

import com.melbelio.easylib.base.vm.BaseViewModel;

public class WeltezoFullScreenBaseActivity<T extends BaseViewModel> extends WeltezoBaseActivity<T> {

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Hiding is reapplied on each focus gain because the system can clear the hide flags while the
    // user interacts or the window loses focus.
    if (hasFocus) {
      hideSystemUI();
    }
  }

  protected void hideSystemUI() {
    int uiOptions;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    } else {
      uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }
    getWindow().getDecorView().setSystemUiVisibility(uiOptions);
  }

  protected void showSystemUI() {
    int uiOptions;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Keeps LAYOUT_STABLE but drops LAYOUT_HIDE_NAVIGATION and LAYOUT_FULLSCREEN, so content
      // stops extending behind the bars.
      uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    } else {
      uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }
    getWindow().getDecorView().setSystemUiVisibility(uiOptions);
  }
}
