package com.weltezo.android.valuebinding.level;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.draratro.android.pojo.IUserScore;
import com.weltezo.android.polo.ScoreLevel;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

/**
 * Icon of a user's score level. The value may be anything carrying a score (IUserScore); without
 * a level icon the view is hidden.
 */
public class UserLevelBinding extends ValueBinding<ImageView, Object> {

    public UserLevelBinding(ImageView imageView) {
        super(imageView, (ImageView view, Object value) -> {
            ScoreLevel level = value instanceof IUserScore ? ((IUserScore) value).scoreLevel() : null;
            if (level == null || TextUtils.isEmpty(level.currentLevelIcon)) {
                view.setVisibility(View.GONE);
                return;
            }
            view.setVisibility(View.VISIBLE);
            Glide.with(view).load(level.currentLevelIcon).into(view);
        });
    }
}
