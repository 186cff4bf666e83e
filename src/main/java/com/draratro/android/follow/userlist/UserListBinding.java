/*
 * Binds one user row in a RecyclerView: avatar, nickname with gender, an HTML description and a
 * level icon. bindViews attaches a binding to each view once per view holder. On every bind,
 * bindData then passes the row's User, or for the description its desc, into those bindings.
 */
package com.draratro.android.follow.userlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.valuebinding.AvatarImageBinding;
import com.weltezo.android.valuebinding.level.UserLevelBinding;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.widget.NicknameGenderView;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.userinfo.User;

public class UserListBinding extends ItemBinder<User> {

    private ListItemViewEventHandler itemClickHandler;
    private boolean compactNickname;
    private LoginHelper.LoginHandler loginHandler;
    private String pageName;
    private StatUtil.IStatArgsProvider statArgsProvider;

    /**
     * The handler, page name and login handler are only stored here; compactNickname is read later
     * in bindViews.
     */
    public UserListBinding(ListItemViewEventHandler handler,
                           boolean compactNickname,
                           String pageName,
                           LoginHelper.LoginHandler loginHandler) {
        itemClickHandler = handler;
        this.loginHandler = loginHandler;
        this.pageName = pageName;
        this.compactNickname = compactNickname;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public UserListBinding setStatArgsProvider(StatUtil.IStatArgsProvider provider) {
        this.statArgsProvider = provider;
        return this;
    }

    @Override
    protected void bindViews(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // The avatar view must be an IdentityImageView, or this cast throws.
        itemViewBinding.bind(R.id.iv_avatar, new AvatarImageBinding((IdentityImageView) itemViewBinding.getView(R.id.iv_avatar)));
        // Uses bindDesc as the setter, so the description's visibility depends on whether the
        // bound text is null.
        itemViewBinding.bind(R.id.tv_desc, new ValueBinding<>(itemViewBinding.getView(R.id.tv_desc), null, null, UserListBinding::bindDesc));
        NicknameGenderView nicknameGenderView = itemViewBinding.getView(R.id.nickname_gender);
        // compactNickname selects the bold text style, otherwise normal. It is set once per view
        // holder, not per bind.
        int style = compactNickname ? NicknameGenderView.TextStyle.BOLD : NicknameGenderView.TextStyle.NORMAL;
        nicknameGenderView.setTextStyle(style);
        // Goes through bindNicknameGender, so the gender mark shows only when the user reports a
        // valid gender.
        itemViewBinding.bind(R.id.nickname_gender, new ValueBinding<NicknameGenderView, User>(itemViewBinding.getView(R.id.nickname_gender), (view, user) -> bindNicknameGender(view, user)));
        // Like the avatar and nickname, the level icon receives the whole User.
        itemViewBinding.bind(R.id.iv_user_score_level, new UserLevelBinding((ImageView) itemViewBinding.getView(R.id.iv_user_score_level)));
    }

    /**
     * A null desc hides the view. Any non-null text, including empty, shows the view and is
     * rendered as HTML.
     */
    private static void bindDesc(TextView descView, String desc) {
        if (desc == null) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
            ViewUtils.setHtmlText(descView, desc);
        }
    }

    private static void bindNicknameGender(NicknameGenderView view, User user) {
        // Set on every bind, so a recycled view does not keep the previous user's gender
        // visibility.
        view.setShowGender(user.isValidGender());
        view.setNicknameAndGender(user);
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, User user, int position) {
        itemDataBinding.setData(R.id.iv_avatar, user);
        itemDataBinding.setData(R.id.nickname_gender, user);
        // A null user gets an empty string, which bindDesc shows as a visible empty view; a user
        // whose desc is null gets a hidden view instead.
        itemDataBinding.setData(R.id.tv_desc, user == null ? "" : user.desc);
        itemDataBinding.setData(R.id.iv_user_score_level, user);
    }

    @Override
    public int getLayoutResId() {
        // Every row uses this one layout.
        return R.layout.layout_user_item;
    }

    @Override
    @Nullable
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return null;
    }
}
