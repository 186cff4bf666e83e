/*
 * Shows a notification entry with an unread badge and opens the notification list on click. The
 * badge follows NotificationUnreadManager's total count through a watcher that is registered only
 * while the view is attached to a window. A click goes through LoginHelper.checkLogin, and the
 * action that call returns is kept and run once, the next time the view becomes visible.
 */
package com.draratro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.vm.utils.FromUI;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.notification.NotificationUnreadManager;
import com.melbelio.easylib.functions.Action;
import com.gallavik.pin.R;

public class NotificationBadgeEntryView extends FrameLayout {
  private TextView mTvNotificationBadge;
  private Action mLoginAction;

  public NotificationBadgeEntryView(@NonNull Context context) {
    this(context, null);
  }

  public NotificationBadgeEntryView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NotificationBadgeEntryView(
      @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  private void initView() {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.view_notification_badge, this, true);
    mTvNotificationBadge = findViewById(R.id.tv_notification_badge);
    // Clicks are throttled. The action returned by checkLogin replaces any earlier one, and its
    // callback opens the notification list.
    ViewUtils.setThrottledClickListener(
        view,
        v -> mLoginAction = LoginHelper.checkLogin(getContext(), loginTask -> ActivityNavigator.startNotificationList(getContext())));
  }

  @Override
  protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility != VISIBLE) {
      return;
    }
    if (mLoginAction != null) {
      mLoginAction.run();
      mLoginAction = null;
    }
  }

  /**
   * Counts above 99 show as "99+": 150 gives "99+" and 7 gives "7". Zero or a negative count hides
   * the badge.
   */
  private void setUnreadNotificationCount(int unreadCount) {
    if (unreadCount > 0) {
      mTvNotificationBadge.setVisibility(VISIBLE);

      String showText = "";
      if (unreadCount > 99) {
        showText = "99+";
      } else {
        showText = String.valueOf(unreadCount);
      }
      mTvNotificationBadge.setText(showText);
    } else {
      mTvNotificationBadge.setVisibility(GONE);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registering here and removing in onDetachedFromWindow keeps the watcher registered only
    // while the view is attached.
    NotificationUnreadManager.getInstance().addTotalCountWatcher(mUnreadCountWatcher);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    NotificationUnreadManager.getInstance().removeTotalCountWatcher(mUnreadCountWatcher);
  }

  /**
   * Field initializers run before the constructor body, so the watcher exists before any attach.
   * Null counts are ignored and leave the badge as it was.
   */
  final FromUI.SimplePropertyWatcher<Integer> mUnreadCountWatcher =
      new FromUI.SimplePropertyWatcher<Integer>() {
        @Override
        public void onChanged(Integer count) {
          applyUnreadCount(count);
        }

        void applyUnreadCount(@Nullable Integer unreadCount) {
          if (unreadCount != null) {
            setUnreadNotificationCount(unreadCount);
          }
        }
      };
}
