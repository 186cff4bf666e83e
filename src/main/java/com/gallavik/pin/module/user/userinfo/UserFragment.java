/*
 * Shows a user's profile page: it resolves a user id from the arguments or from the launching
 * intent's URI, binds it into UserViewModel, and lets value bindings push the loaded User into the
 * nickname, description and avatar views. Two child pages, posts and likes, sit in a ViewPager.
 * Their tab labels are restyled whenever the page changes and are retitled with the counts that
 * each child page reports. An AppBarLayout offset listener fades the toolbar and swaps in a
 * compact avatar and nickname once the header has collapsed past a threshold. On the signed-in
 * user's own page it also listens for poster publish results and adds each published poster to the
 * posts page, while a login event from the view model switches the layout from the signed-out
 * prompt to the profile. initView runs from onViewCreated before onActivityCreated, which depends
 * on the views it looks up.
 */
package com.gallavik.pin.module.user.userinfo;

import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.TextBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.au.utils.collection.CollectionUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.AvatarUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ResourceColorUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.base.ContentListFragment;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.placeholder.EmptyModule;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.update.UpdateManager;
import com.draratro.android.utils.ContentFormatUtils;
import com.draratro.android.widget.NicknameGenderView;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.module.edit.poster.pojo.PosterInfo;
import com.gallavik.pin.module.edit.poster.publish.PosterPublishManager;
import com.gallavik.pin.module.edit.poster.publish.PublishInfo;
import com.gallavik.pin.module.edit.poster.publish.SimplePosterPublishListener;
import com.gallavik.pin.module.user.post.UserLikeListFragment;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.module.user.post.UserPhotosFragment;
import com.gallavik.pin.module.user.post.UserPosterListFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人主页
 */
public class UserFragment extends WeltezoBaseFragment<UserViewModel> implements MainTabClickListener {

    /**
     * Initial capacity of the fragment and tab lists, each of which holds the posts page and then
     * the likes page.
     */
    public static final int PAGE_SIZE = 2;
    /**
     * Argument flag for the signed-in user's own page: it hides the back button, skips the 56 dp
     * info margin and turns on publish listening.
     */
    public static final String KEY_IS_MINE_FRAGMENT = "key_is_mine_fragment";
    /**
     * Query parameter read from the activity's intent URI when the arguments give no user id.
     */
    private static final String URI_PARAM_USER_ID = "id";

    private View mLayoutUserInfo;
    private View mLayoutUserUnLogin;
    private ImageView mIvSetting;
    private ImageView mIvUnloginSetting;
    private ImageView mIvEditProfile;
    private ViewPager mViewPager;
    private IdentityImageView mIvAvatar;
    private IdentityImageView mIvHeaderAvatar;
    private NicknameGenderView mTvHeaderNickname;
    private ImageView mIvTopBg;
    private ImageView mIvHeaderBack;
    private View mCustomTabLayout;

    private NicknameGenderView mNicknameGenderView;
    private TextView mTvDesc;


    private AppBarLayout mAppBarLayout;
    private Toolbar mToolbar;

    /**
     * Child pages in pager order: index 0 is the posts list and index 1 the likes list, and
     * updatePostTab, the publish listener and the double-tap handler all rely on that order.
     */
    private List<WeltezoBaseFragment> mFragments = new ArrayList<>(PAGE_SIZE);
    /**
     * Tab labels in the same order as mFragments; this stays null until showUIByUser first builds
     * it, which the count updaters check for.
     */
    private List<TextView> mTvTabList;
    private boolean isMineFragment;
    /**
     * Statistics page name, worked out once by getPageName and then reused.
     */
    private String mPageName;

    public static UserFragment newInstance(Bundle argument) {
        UserFragment fragment = new UserFragment();
        fragment.setArguments(argument);
        return fragment;
    }


    /**
     * 创建个人中心页面所需的bundle参数
     *
     * @param hostUser 本地保存的用户信息
     */
    public static Bundle newMineFragmentBundle(User hostUser) {
        // The bundle carries no separate id, so onActivityCreated takes the id from this user.
        Bundle mineFragmentArgument = new Bundle();
        mineFragmentArgument.putParcelable(UserViewModel.KEY_USER, hostUser);
        mineFragmentArgument.putBoolean(KEY_IS_MINE_FRAGMENT, true);
        return mineFragmentArgument;
    }

    @Override
    protected String customPageName() {
        return getPageName();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLogger.debug("-----------create UserFragment: " + this.toString());
        // Views must be found here, because onActivityCreated uses them for the bindings and the
        // pager.
        initView(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isMineFragment = getArgumentsSafe().getBoolean(KEY_IS_MINE_FRAGMENT);
        User bundleUser = getArgumentsSafe().getParcelable(UserViewModel.KEY_USER);
        // Id priority: the parceled user's id, then the KEY_USER_ID long argument (0 when it is
        // absent), then the intent URI's query value.
        long userId = bundleUser != null
                ? bundleUser.userId
                : getArgumentsSafe().getLong(UserViewModel.KEY_USER_ID);
        // A missing or non-numeric query value throws or is skipped, and the caught exception
        // leaves userId at 0.
        if (userId == 0) {
            try {
                Uri data = getActivity().getIntent().getData();
                if (data != null) {
                    userId = Long.parseLong(data.getQueryParameter(URI_PARAM_USER_ID));
                }
            } catch (Exception e) {

            }
        }

        // The id has to be bound before loadUserInfo, which returns early when it is 0, and before
        // showUIByUser reads it.
        vm().bind(UserViewModel.KEY_USER_ID, userId);
        if (bundleUser != null) {
            vm().bind(UserViewModel.KEY_USER, bundleUser);
        }

        // Bindings are set up before the request so that the values set from the response reach
        // the views.
        doBindings(bundleUser, userId);
        vm().loadUserInfo(true);

        // The posts page reports its count to tab 0; the likes page below reports to tab 1.
        UserPhotosFragment postListFragment
                = UserPosterListFragment.newInstance(true, bundleUser, userId);
        postListFragment.setOnGetUserPhotoCountListener(phoneCount -> {
            updatePostTab(phoneCount);
        });
        mFragments.add(postListFragment);

        UserPhotosFragment userLikeFragment
                = UserLikeListFragment.newInstance(false, bundleUser, userId);
        userLikeFragment.setOnGetUserPhotoCountListener(likeCount -> updateLikeTab(likeCount));
        mFragments.add(userLikeFragment);

        // A limit equal to the page count keeps both pages alive, so swiping never recreates them.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        UserFragmentPageAdapter adapter = newFragmentPagerAdapter(UserFragmentPageAdapter.class);
        adapter.setFragments(mFragments);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Must run after the pager setup, because it builds mTvTabList and styles the current
        // page's tab as selected.
        showUIByUser();
        mNicknameGenderView.setNicknameAndGender(bundleUser);

        //个人中心
        if (isMineFragment) {
            AppLogger.debug("--------isMineFragment: " + isMineFragment);
            // Removed again in onDestroy.
            PosterPublishManager.getInstance().addListener(mSimplePosterPublishListener);
        }
    }

    /**
     * 设置“作品选项卡”数量
     *
     * @param count 作品数量，等于零不显示,-1不显示
     */
    private void updatePostTab(int count) {
        // Counts reported before showUIByUser has built the tab list are dropped.
        if (CollectionUtil.isEmpty((Collection) mTvTabList)) {
            return;
        }

        String s = "作品";
        // Zero or a negative count shows only the label; a count of 12 gives "作品12".
        if (count > 0) {
            s += count;
        }

        AppLogger.debug("------updatePostTab: " + count);
        mTvTabList.get(0).setText(s);
    }

    /**
     * 设置“喜欢选项卡”数量
     *
     * @param count 喜欢列表数量，等于零不现示,-1不显示
     */
    private void updateLikeTab(int count) {
        if (CollectionUtil.isEmpty((Collection) mTvTabList)) {
            return;
        }

        String likeTabName = "喜欢";
        if (count > 0) {
            likeTabName += count;
        }
        // Index 1 is the likes tab.
        mTvTabList.get(1).setText(likeTabName);
    }

    private void initView(View root) {
        mToolbar = root.findViewById(R.id.toolbar);
        mIvHeaderBack = mToolbar.findViewById(R.id.iv_back);
        mIvHeaderAvatar = mToolbar.findViewById(R.id.iv_avatar);
        mTvHeaderNickname = mToolbar.findViewById(R.id.tv_nickname);
        mIvTopBg = root.findViewById(R.id.iv_top_bg);
        mLayoutUserInfo = root.findViewById(R.id.layout_user_info);
        mLayoutUserUnLogin = root.findViewById(R.id.layout_user_unlogin);
        mNicknameGenderView = root.findViewById(R.id.nickname_gender);
        mNicknameGenderView.setIgnoreVUserNickNameColor(true);
        mTvDesc = root.findViewById(R.id.tv_desc);
        mIvAvatar = root.findViewById(R.id.iv_avatar);
        mIvUnloginSetting = root.findViewById(R.id.tv_unlogin_setting);
        mIvSetting = root.findViewById(R.id.tv_setting);
        mIvEditProfile = root.findViewById(R.id.tv_edit_profile);
        mViewPager = root.findViewById(R.id.view_pager);
        mCustomTabLayout = root.findViewById(R.id.custom_tab_layout);
        // Tab taps go through selectViewPagerItem, so tapping the tab already shown acts as a
        // repeat tap rather than a page change.
        getViewDelegate().setOnClickListener(R.id.tab_emotion, v -> selectViewPagerItem(0));
        getViewDelegate().setOnClickListener(R.id.tab_like, v -> selectViewPagerItem(1));

        mAppBarLayout = root.findViewById(R.id.app_bar);

        //登录
        View loginBtn = root.findViewById(R.id.login);
        DrawableUtils.applyPressedState(loginBtn);
        // The throttled listener blocks repeated login starts from rapid taps.
        ViewUtils.setThrottledClickListener(loginBtn, v -> LoginHelper.startLogin(getActivity(), null));

        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // 折叠超过该距离后显示顶部栏的头像和昵称
            int threshold = DensityUtil.dp2px(32 + 7f + 98);

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                final int totalRange = appBarLayout.getTotalScrollRange();
                // verticalOffset is 0 when fully expanded and grows negative while collapsing.
                // Past the threshold, alpha ramps from 0 at the threshold to 1 at full collapse:
                // for a threshold of 400 px, a range of 600 and an offset of -500, the ratio is
                // (500 - 400) / 200 = 0.5. Short of the threshold, alpha is 1.
                if (Math.abs(verticalOffset) >= threshold) {
                    int offsetFix = Math.max(0, Math.abs(verticalOffset) - threshold);
                    float ratio = offsetFix * 1.0f / (totalRange - threshold);
                    mToolbar.setAlpha(ratio);
                } else {
                    mToolbar.setAlpha(1);
                }
                // At exactly the threshold the header content stays hidden; only a deeper collapse
                // shows it.
                if (verticalOffset < -threshold) {
                    showHeaderUI();
                } else {
                    hideHeaderUI();
                }
            }
        });

        // The toolbar becomes the action bar only inside an AppCompatActivity, with its title and
        // up arrow turned off.
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
            compatActivity.setSupportActionBar(mToolbar);
            compatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            compatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        ViewUtils.setThrottledClickListener(mIvSetting, view -> {
            openSettingPage();
        });

        ViewUtils.setThrottledClickListener(mIvUnloginSetting, view -> {
            openSettingPage();
        });

        ViewUtils.setThrottledClickListener(mIvEditProfile, view1 -> {
            openEditProfilePage();
        });


        // The back icon closes the host activity, if it is still attached.
        ViewUtils.setThrottledClickListener(mIvHeaderBack, view -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        // The preview opens only once a user value is bound, using a shared-element transition
        // from this activity.
        ViewUtils.setThrottledClickListener(mIvAvatar, v -> {
            if (vm().getUser() != null) {
                ActivityOptions options = ActivityOptions
                        .makeSceneTransitionAnimation(getActivity());
                ActivityNavigator.startPreview(getContext(), vm().getUser().avatarUrl, options);
            }
        });

        // A double tap on the top bar scrolls the current page to the top when that page is a
        // ContentListFragment; any failure is printed and swallowed.
        ViewUtils.setDoubleClickListener(root.findViewById(R.id.header_user_top_bar),
                v -> {
                    try {
                        int nowPos = mViewPager.getCurrentItem();
                        WeltezoBaseFragment fragment = mFragments.get(nowPos);
                        if (fragment instanceof ContentListFragment) {
                            ((ContentListFragment) fragment).scrollToTop();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });

    }

    /**
     * 处理登录，重新设置新的用户信息
     */
    private void onUserLogin() {
        // Switches to the profile layout and resets both tabs to their plain labels before loading
        // the signed-in user.
        mIvTopBg.setVisibility(View.GONE);
        mLayoutUserUnLogin.setVisibility(View.GONE);
        mLayoutUserInfo.setVisibility(View.VISIBLE);
        updatePostTab(0);
        updateLikeTab(0);

        // This writes the session user into every binding, KEY_USER_ID included, so the following
        // showUIByUser reads the new id and the host-user state.
        vm().reloadUserInfo();
        showUIByUser();

        // Each entry is cast to UserPhotosFragment, which is what onActivityCreated adds.
        for (Fragment fragment : mFragments) {
            ((UserPhotosFragment) fragment).onUserLogin();
        }
    }

    /**
     * 用户个人数据绑定
     *
     * @param user     用户信息
     * @param targetId 用户id
     */
    private void doBindings(User user, long targetId) {
        // With a parceled user, the bindings start from its values; without one, they wait for the
        // loaded values.
        if (user != null) {
            vm().bind(UserViewModel.KEY_USER, user, createNickNameBinding());
            vm().bind(UserViewModel.KEY_DESC, user.getDesc(), TextBindings.of(mTvDesc));
            vm().bind(UserViewModel.KEY_AVATAR, user, createAvatarViewBinding());
        } else {
            vm().bind(UserViewModel.KEY_USER, createNickNameBinding());
            vm().bind(UserViewModel.KEY_DESC, TextBindings.of(mTvDesc));
            vm().bind(UserViewModel.KEY_AVATAR, createAvatarViewBinding());
        }

        // The view model fires this event when it receives a LoginEvent.
        vm().bindVmEventHandler(UserViewModel.VME_USER_LOGIN, new VmEventHandler() {

            @Override
            public void onEvent(Object eventValue) {
                onUserLogin();
            }
        });
    }

    /**
     * 根据用户id、是否登录用户，操作数据、事件处理
     */
    private void showUIByUser() {
        //未登录
        if (vm().getUserId() <= 0) {
            // An id of zero or less means there is no user to show, so the sign-in prompt and top
            // background replace the profile info.
            mLayoutUserInfo.setVisibility(View.GONE);
            mLayoutUserUnLogin.setVisibility(View.VISIBLE);
            mIvTopBg.setVisibility(View.VISIBLE);
        } else {
            mLayoutUserInfo.setVisibility(View.VISIBLE);
            mLayoutUserUnLogin.setVisibility(View.GONE);
            mIvTopBg.setVisibility(View.GONE);
        }
        // Edit and settings controls appear only when the bound id is the session user.
        if (vm().isHostUser()) {
            mIvEditProfile.setVisibility(View.VISIBLE);
            mIvSetting.setVisibility(View.VISIBLE);
            // The red dot is only ever made visible here, and only when the layout has it and an
            // update is available.
            View settingReddot = getViewDelegate().findViewById(R.id.v_setting_reddot);
            // Only when an update is available; the user id is bound by now.
            if (null != settingReddot && null != UpdateManager.getInstance().getAvailableUpdate()) {
                settingReddot.setVisibility(View.VISIBLE);
            }
        } else {
            mIvEditProfile.setVisibility(View.GONE);
            mIvSetting.setVisibility(View.GONE);
        }

        // Rebuilt on every call, and selection styling follows the pager's current page.
        mTvTabList = new ArrayList<>(PAGE_SIZE);
        mTvTabList.add(getViewDelegate().findViewById(R.id.tab_emotion));
        mTvTabList.add(getViewDelegate().findViewById(R.id.tab_like));
        updateTabState(mViewPager.getCurrentItem());

        // Restores the toolbar to its expanded-header look.
        hideHeaderUI();
    }

    /**
     * 隐藏toobar控件
     */
    private void hideHeaderUI() {
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mIvHeaderAvatar.setVisibility(View.GONE);
        mTvHeaderNickname.setVisibility(View.GONE);
        if (isMineFragment) {
            //个人中心，隐藏返回按钮
            mIvHeaderBack.setVisibility(View.GONE);
        } else {
            mIvHeaderBack.setVisibility(View.VISIBLE);
            // On other users' pages the info block is pushed down 56 dp to leave room for the
            // visible back button.
            mIvHeaderBack.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_text1));
            ((FrameLayout.LayoutParams) mLayoutUserInfo.getLayoutParams()).setMargins(0, DensityUtil.dp2px(56), 0, 0);
        }
    }

    /**
     * 显示toobar
     */
    private void showHeaderUI() {
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mIvHeaderAvatar.setVisibility(View.VISIBLE);
        mTvHeaderNickname.setVisibility(View.VISIBLE);
        if (!isMineFragment) {
            mIvHeaderBack.setColorFilter(ResourceColorUtils.getColor(R.color.default_text1));
        }
    }

    /**
     * 更新选项卡状态
     *
     * @param selectPos 选中的项
     */
    private void updateTabState(int selectPos) {
        // A selectPos outside 0 to size-1 leaves every tab styled as unselected.
        int itemCount = mTvTabList.size();
        for (int i = 0; i < itemCount; i++) {
            updateTabUI(mTvTabList.get(i), i == selectPos);
        }
    }

    /**
     * 更新选项卡颜色
     *
     * @param itemView   点击的选项卡
     * @param isSelected 是否选中
     */
    private void updateTabUI(TextView itemView, boolean isSelected) {
        if (isSelected) {
            itemView.setTextColor(ResourceColorUtils.getColor(R.color.default_text1));
            //选中后文字加粗
            animateTabView(itemView, true);
        } else {
            itemView.setTextColor(ResourceColorUtils.getColor(R.color.default_text3));
            animateTabView(itemView, false);
        }
    }

    /**
     * 点击tab的文字动画
     *
     * @param asc      true:放大加粗 false:缩放恢复
     */
    private void animateTabView(TextView itemView, boolean asc) {
        if (asc) {
            // A selected tab is 18 dp and bold; an unselected one is 14 dp with the default
            // typeface.
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            itemView.setTypeface(itemView.getTypeface(), Typeface.BOLD);
        } else {
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            itemView.setTypeface(null);
        }
    }

    /**
     * 跳转到设置界面
     */
    private void openSettingPage() {
        ActivityNavigator.startSettingActivity(getContext());
    }

    /**
     * 跳转到编辑信息界面
     */
    private void openEditProfilePage() {
        // The statistics click is committed before the edit page opens.
        StatUtil.clickEvent("personal_emotion", "info_edit").commit();
        ActivityNavigator.startEditUserInfoActivity(getContext());
    }

    /**
     * 头像、toobar头像 数据绑定
     */
    private ValueBinding<View, User> createAvatarViewBinding() {
        // The binding ignores its view argument and loads the user into both the page avatar and
        // the toolbar avatar.
        return new ValueBinding<View, User>(null,
                (view, user) -> {
                    AvatarUtils.loadAvatar(mIvAvatar, user);
                    AvatarUtils.loadAvatar(mIvHeaderAvatar, user);
                });
    }


    /**
     * 昵称、性别、toobar昵称 更新数据绑定
     */
    private ValueBinding<View, User> createNickNameBinding() {
        // It writes both the page nickname and the toolbar nickname from the same user.
        return new ValueBinding<View, User>(null,
                (view, user) -> {
                    mNicknameGenderView.setNicknameAndGender(user);
                    ((NicknameGenderView) mToolbar.findViewById(R.id.tv_nickname))
                            .setNicknameAndGender(user);
                });
    }

    private String getPageName() {
        // The choice depends on ContentFormatUtils.isUserFollowed applied to the arguments; once
        // set, the name does not change.
        if (TextUtils.isEmpty(mPageName)) {
            mPageName = ContentFormatUtils.isUserFollowed(getArgumentsSafe()) ? "personal_emotion" : "user_emotion";
        }
        return mPageName;
    }

    /**
     * 选项卡点击：转发给当前页并展开头部
     */
    @Override
    public void onTabClick() {
        // Forwards the tap to the current page when that page listens for tab clicks, then expands
        // the app bar with animation; errors are printed and swallowed.
        try {
            int nowPos = mViewPager.getCurrentItem();
            WeltezoBaseFragment fragment = mFragments.get(nowPos);
            if (fragment instanceof MainTabClickListener) {
                ((MainTabClickListener) fragment).onTabClick();
            }

            mAppBarLayout.setExpanded(true, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击切换选项卡
     */
    public void selectViewPagerItem(int itemPos) {
        if (mViewPager != null) {
            // Tapping the tab already shown does not move the pager; it forwards through
            // onTabClick instead.
            if (mViewPager.getCurrentItem() == itemPos) {
                this.onTabClick();
            } else {
                mViewPager.setCurrentItem(itemPos);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScrollTop(EmptyModule event) {
        AppLogger.debug("UserFragmentScrollTopEvent");
        // Any EmptyModule event delivered on the main thread expands the header.
        mAppBarLayout.setExpanded(true, true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tuding_user;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug("----------destroy");
        // The listener is removed whether or not it was added.
        PosterPublishManager.getInstance().removeListener(mSimplePosterPublishListener);

    }

    /**
     * 作品发布成功后更新作品列表
     */
    private SimplePosterPublishListener<PosterInfo> mSimplePosterPublishListener = new SimplePosterPublishListener<PosterInfo>() {

        @Override
        public void onSuccess(PublishInfo publishInfo, PosterInfo posterInfo) {
            // Only successes change the page; onFailure leaves it as it is.
            addPublishedPoster(publishInfo, posterInfo);
        }

        @Override
        public void onFailure(PublishInfo publishInfo, int failProcessStep, String msg) {

        }

        public void addPublishedPoster(PublishInfo publishInfo, PosterInfo posterInfo) {
            // A null poster is ignored; otherwise it is converted and given to the posts page at
            // index 0, the UserPosterListFragment.
            if (posterInfo != null) {
                ((UserPosterListFragment) mFragments.get(0))
                        .onPublishSuccess(UserPhoto.fromPostInfo(posterInfo));
            }
        }
    };
}
