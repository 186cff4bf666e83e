package com.weltezo.android.valuebinding;

import android.view.View;

import com.gallavik.pin.module.user.userinfo.User;
import com.weltezo.android.util.AvatarUtils;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

/**
 * Shows a user's avatar in an ImageView or IdentityImageView (with the identity badge); a null
 * user shows the default avatar.
 */
public class AvatarImageBinding extends ValueBinding<View, User> {

    public AvatarImageBinding(View view) {
        super(view, (View v, User user) -> AvatarUtils.loadAvatar(v, user));
    }
}
