/*
 * Base for anchored popups. A subclass supplies the content view, and the constructor wraps it in
 * a wrap-content PopupWindow. showAt places the popup by comparing the anchor's window position
 * with half the screen width, and with the screen height minus the content height the subclass
 * reports. When the anchor straddles the middle, it uses the last touch point from the hosting
 * activity instead. The chosen gravity is kept in a field. Because createContentView runs inside
 * this constructor, subclass fields are not yet initialized when it is called.
 */
package com.draratro.android.popup;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.weltezo.android.util.DensityUtil;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

public abstract class BasePopup {

  protected PopupWindow popupWindow;
  protected View anchorView;
  protected int gravity = 0;
  protected int style;

  public BasePopup(Context context) {
    initPopupWindow(context, true);
  }

  public BasePopup(Context context, int style, boolean outsideCancel) {
    this.style = style;
    initPopupWindow(context, outsideCancel);
  }

  public void setOnDismissListener(final PopupWindow.OnDismissListener onDismissListener) {
    if (null != popupWindow) {
      popupWindow.setOnDismissListener(onDismissListener);
    }
  }

  public void dismiss() {
    if (null != popupWindow) {
      popupWindow.dismiss();
    }
  }

  public PopupWindow getPopupWindow() {
    return popupWindow;
  }

  /**
   * Runs from both constructors and replaces popupWindow. Focus ends up true below Android M and
   * false from M on, which overrides the true passed to the PopupWindow constructor.
   */
  protected void initPopupWindow(Context context, boolean dismissTouchOutside) {

    popupWindow = new PopupWindow(createContentView(context),
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        true);
    popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
    popupWindow.setTouchable(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      popupWindow.setElevation(10);
    }
    // Always returns false, so touches are never consumed here and go on to the window's normal
    // handling.
    popupWindow.setTouchInterceptor((view, event) -> onTouchIntercept(view, event));
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      popupWindow.setFocusable(true);
    } else {
      popupWindow.setFocusable(false);
    }
    popupWindow.setOutsideTouchable(dismissTouchOutside);
  }

  private static boolean onTouchIntercept(View view, MotionEvent event) {
    return false;
  }

  protected abstract View createContentView(Context context);

  public View getAnchorView() {
    return anchorView;
  }

  public void show(View anchorView) {
    showAt(anchorView, false);
  }

  /**
   * A null anchor shows nothing. needAlignToBottom only matters when the anchor straddles the
   * middle: true skips the touch point and leaves x at 0.
   */
  public void showAt(View anchorView, boolean needAlignToBottom) {
    if (null == anchorView) {
      return;
    }

    this.anchorView = anchorView;
    MotionEvent event = null;
    // A touch event is only available from a WeltezoBaseActivity; otherwise it stays null and the
    // touch-based placement is skipped.
    if (anchorView.getContext() instanceof WeltezoBaseActivity) {
      event = ((WeltezoBaseActivity) anchorView.getContext()).getLastTouchEvent();
    }
    int contentHeight = getContentHeight();
    int x, y, lGravity = 0;
    int[] location = new int[2];
    int anchorWidth = anchorView.getWidth();
    int anchorHeight = anchorView.getHeight();
    anchorView.getLocationInWindow(location);
    int windowWidth = DensityUtil.getScreenWidth();
    int widthThreshold = windowWidth / 2;
    int windowHeight = DensityUtil.getScreenHeight();
    boolean readjusted = false;

    // With a 1080 px screen the threshold is 540. An anchor at 100, 200 wide, ends at 300, so it
    // goes LEFT with x=100. An anchor at 600, 200 wide, goes RIGHT with x = 1080-800 = 280. An
    // anchor at 400, 300 wide, straddles the middle and falls to the touch branch.
    if (location[0] < widthThreshold && location[0] + anchorWidth < widthThreshold) {
      x = location[0];
      lGravity |= Gravity.LEFT;
    } else if (location[0] > widthThreshold && location[0] + anchorWidth > widthThreshold) {
      x = windowWidth - (location[0] + anchorWidth);
      lGravity |= Gravity.RIGHT;
    } else if (!needAlignToBottom && null != event) {
      readjusted = true;
      if (event.getX() < widthThreshold) {
        x = (int) event.getX();
        lGravity |= Gravity.LEFT;
      } else {
        x = (windowWidth - (int) event.getX());
        lGravity |= Gravity.RIGHT;
      }
    } else {
      x = 0;
    }

    // The popup goes below the point if it fits, else above if the top stays positive, else y=0
    // with BOTTOM gravity. For example, an anchor top of 1500, height 100, content 400 and screen
    // 1920 gives 2000 ≥ 1920, so y = 1500-400 = 1100.
    if (readjusted) {
      if (event.getY() + contentHeight < windowHeight) {
        y = (int) (event.getY());
        lGravity |= Gravity.TOP;
      } else if (event.getY() - contentHeight > 0) {
        y = (int) event.getY() - contentHeight;
        lGravity |= Gravity.TOP;
      } else {
        y = 0;
        lGravity |= Gravity.BOTTOM;
      }
    } else {
      if (location[1] + anchorHeight + contentHeight < windowHeight) {
        y = location[1] + anchorHeight;
        lGravity |= Gravity.TOP;
      } else if (location[1] - contentHeight > 0) {
        y = location[1] - contentHeight;
        lGravity |= Gravity.TOP;
      } else {
        y = 0;
        lGravity |= Gravity.BOTTOM;
      }
    }

    // When both offsets are zero, the popup falls back to a plain drop-down under the anchor, and
    // the gravity field keeps its earlier value.
    if (x != 0 || y != 0) {
      gravity = lGravity;
      popupWindow.showAtLocation(anchorView, lGravity, x, y);
    } else {
      popupWindow.showAsDropDown(anchorView, 0, 0);
    }
  }

  /**
   * With the default 0, every fit check treats the content as having no height. Subclasses
   * override this to report their real height.
   */
  protected int getContentHeight() {
    return 0;
  }
}
