/*
 * Binds a user's avatar into a view with Glide. The image is cropped to a circle, and the default
 * drawable is shown while loading and on error. loadAvatar stops early on a null view, a null
 * context or a finishing activity, then picks the image view to load into. An IdentityImageView
 * supplies its inner image view and also has its identity badge switched by isIdentityUser; a
 * plain ImageView is used directly, and any other view is ignored. isIdentityUserId checks the
 * init config's avatar identity list, or only the workgroup chat id when that config or list is
 * missing or empty.
 */
package com.weltezo.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.app.AppContext;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Collection;

public class AvatarUtils {
  public static void loadAvatar(View parent, User user) {
    if (parent == null) {
      return;
    }

    Context context = parent.getContext();
    if (context == null) {
      return;
    }

    // A finishing activity gets no new load, so no request is started for a screen that is going
    // away.
    if (context instanceof Activity && ((Activity) context).isFinishing()) {
      return;
    }

    String avatarUrl;
    if (user != null) {
      avatarUrl = user.avatarUrl;
    } else {
      avatarUrl = "";
    }

    ImageView avatarImageView = null;
    if (parent instanceof IdentityImageView) {
      IdentityImageView iv = (IdentityImageView) parent;
      avatarImageView = iv.getAvatarImageView();
      // The badge is set before the load starts, so it is correct even if the load later fails.
      iv.setShowIdentityIcon(AvatarUtils.isIdentityUser(user));
    } else if (parent instanceof ImageView) {
      avatarImageView = (ImageView) parent;
    }

    if (avatarImageView == null) {
      return;
    }

    Glide.with(avatarImageView)
        .load(avatarUrl)
        .placeholder(getDefaultAvatarRes(user))
        .error(getDefaultAvatarRes(user))
        .transition(com.bumptech.glide.GenericTransitionOptions.withNoTransition())
        .apply(
            com.bumptech.glide.request.RequestOptions.bitmapTransform(
                new com.bumptech.glide.load.resource.bitmap.CircleCrop()))
        .into(avatarImageView);
  }

  public static boolean isIdentityUser(User user) {
    // A null user is never an identity user, so its badge is hidden.
    return user != null && isIdentityUserId(user.userId);
  }

  public static boolean isIdentityUserId(long userId) {
    if (AppContext.getInitConfig() != null
        && !CollectionUtil.isEmpty((Collection<?>) AppContext.getInitConfig().avatarIdentityList)) {
      return AppContext.getInitConfig().avatarIdentityList.contains(userId);
    } else {
      return userId == MessageConstant.CHAT_WORKGROUP_ID;
    }
  }

  public static int getDefaultAvatarRes(User user) {
    return R.drawable.ic_default_avatar;
  }
}
