/*
 * Home tab screen listing content from followed users, driven by FollowFeedViewModel. It listens
 * on EventBus from construction until onDestroy, refreshing after login and after a follow status
 * change when the list is empty and idle. The empty view becomes a refresh prompt or a login
 * prompt depending on session state, and tapping the tab scrolls to the top and refreshes.
 */
package com.draratro.android.follow.feed;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.refresh.RefreshStateHandler;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.StateViewFinder;
import com.draratro.android.app.AppContext;
import com.draratro.android.follow.FollowStatusEvent;
import com.draratro.android.module.base.ContentListFragment;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.home.view.RecommendFragment;
import com.draratro.android.stat.PageName;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@PageName("home_follow")
public class FollowFeedFragment extends ContentListFragment<FollowFeedViewModel>
        implements MainTabClickListener {

    public static FollowFeedFragment newInstance() {
        return new FollowFeedFragment();
    }

    public FollowFeedFragment() {
        // Registering in the constructor, not in a view callback, means events arrive from
        // creation onward; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        // Links the pull-to-refresh layout to the view model's loading state through a
        // RefreshStateHandler.
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm()).bindLoadingStateWithHandler(new RefreshStateHandler());
        // Reuses the recommend tab's spacing decoration, colored with the default background so
        // the gaps blend into the page.
        SpaceItemDecoration spaceItemDecoration = RecommendFragment.createSpaceItemDecoration(ContextCompat.getColor(AppContext.getContext(), R.color.default_background0));
        mRecyclerView.addItemDecoration(spaceItemDecoration);
    }


    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);
        bindNormalRecyclerViewBinding(builder);
    }


    private static final String TEXT_FOLLOW_GUIDE = "关注人的动态会出现在这里哦\n快去关注你喜欢的TA吧";

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        ImageView emptyImageView = StateViewFinder.findEmptyImageView(emptyView);
        emptyImageView.setImageResource(R.drawable.ic_follow_empty);

        TextView infoTv = StateViewFinder.findEmptyInfoView(emptyView);
        infoTv.setGravity(Gravity.CENTER);
        // Only the top padding changes, to 24dp; the other three sides keep their current values.
        infoTv.setPadding(infoTv.getPaddingStart(), DensityUtil.dpToPx(24f),
                infoTv.getPaddingEnd(), infoTv.getPaddingBottom());

        // Logged in shows guide text with a refresh button, and logged out shows a login prompt
        // with a login button; onEmptyClick checks the same session state to choose the matching
        // action.
        if (UserSession.getInstance().isLoggedIn()) {
            infoTv.setText(TEXT_FOLLOW_GUIDE);
            StateViewFinder.findEmptyTextView(emptyView).setText("点击刷新");
        } else {
            infoTv.setText("登录后关注人的动态会出现在这里哦");
            StateViewFinder.findEmptyTextView(emptyView).setText("去登录");
        }
    }

    @Override
    public void onEmptyClick(View emptyView) {
        super.onEmptyClick(emptyView);
        // The session is checked again at click time, so the action follows the current login
        // state even if it changed after the empty view was drawn.
        if (UserSession.getInstance().isLoggedIn()) {
            vm().refresh();
        } else {
            ActivityNavigator.startLoginActivity(getContext());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowStatusEvent e) {
        // 没有数据，并且当前没有加载动作时，刷新
        if (e != null && e.status == 3 && vm().getCount() == 0 && !vm().model().isRequesting()) {
            getViewDelegate().showLoading();
            vm().refresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogin(LoginEvent loginEvent) {
        // 登录了，刷新
        getViewDelegate().showLoading();
        // Refreshes on every login event, whatever the list currently holds.
        vm().refresh();
    }

    @Override
    public void onTabClick() {
        scrollToTopAndRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in the constructor; without it the bus would keep a reference
        // to the destroyed fragment.
        EventBus.getDefault().unregister(this);
    }
}
