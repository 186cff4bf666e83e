/*
 * Screen listing either the fans or the followed users of one user, chosen by the extra_mode
 * intent extra. onCreate checks the extras, builds the views and bindings, then gives the user id
 * and mode to UserListViewModel and starts the first load. Row taps go through the view model,
 * which fires VME_TO_USER back here to open that user's page. Row actions passed through the login
 * handler are wrapped so they run from a login callback.
 */
package com.draratro.android.follow.userlist;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.StateViewFinder;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.app.AppContext;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;
import com.gallavik.pin.module.user.userinfo.User;

public class UserListActivity extends WeltezoBaseActivity<UserListViewModel> {

    public static final String EXTRA_USER_ID = "extra_user_id";
    public static final String EXTRA_MODE = "extra_mode";
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mSmartRefreshLayout;
    private String mPageName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The page name is set before super.onCreate so customPageName() can return it from the
        // start of creation; any mode other than FANS or FOLLOWERS leaves it null.
        int mode = getIntent().getIntExtra(EXTRA_MODE, UserListModel.Mode.NONE);
        if (mode == UserListModel.Mode.FANS) {
            mPageName = "fans";
        } else if (mode == UserListModel.Mode.FOLLOWERS) {
            mPageName = "followers";
        }
        super.onCreate(savedInstanceState);

        int userId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
        // A missing user id or mode closes the screen at once and skips all setup, so the view
        // model never receives a data context.
        if (userId == -1 || mode == UserListModel.Mode.NONE) {
            finish();
            return;
        }

        initViews(userId, mode);
        doBindings();
        vm().setDataContext(userId, mode);
        vm().refresh();
    }

    @Override
    protected String customPageName() {
        return mPageName;
    }

    private void initViews(int userId, int mode) {
        getHeaderView().getBackView().setOnClickListener((viewClick) -> finish());
        // Example: viewing your own fans gives the title "我的粉丝", and viewing another user's follow
        // list gives "TA的关注".
        String titlePrefix = userId == UserSession.getInstance().getUserId() ? "我" : "TA";
        String titleSuffix = mode == UserListModel.Mode.FANS ? "粉丝" : "关注";

        getHeaderView().getTitleView().setText(String.format("%s的%s", titlePrefix, titleSuffix));

        mRecyclerView = findViewById(R.id.recycler_view);
        mSmartRefreshLayout = findViewById(R.id.refresh_layout);

        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm()).bindLoadingState();
        mSmartRefreshLayout.setReboundInterpolator((fraction) -> EaseInterpolators.interpolator.getInterpolation(fraction));
        // Pull-to-refresh is turned off; loads are started by the refresh() calls in onCreate and
        // onErrorClick.
        mSmartRefreshLayout.setEnableRefresh(false);
    }

    private void doBindings() {
        // A 0.5dp divider in the divider color is drawn below every row, whatever its position.
        int dividerHeight = DensityUtil.dpToPx(0.5f);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(ContextCompat.getColor(AppContext.getContext(), R.color.divider_color),
                SpaceItemDecoration.SIDE_BOTTOM, (side, position, index) -> dividerHeight));
        // Each row gets a login handler that wraps an action in LoginHelper.runAfterLogin and
        // stores the result with setDelayAction, so the action runs from the login callback.
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setClickHandler(UserListViewModel.VIEW_EVENT_CLICK_ITEM, vm())
                .addItemBinder(new UserListBinding(vm(), true, mPageName, (action) ->
                        setDelayAction(LoginHelper.runAfterLogin(this,
                                (loginSuccess) -> action.run()))))
                .build();
        vm().bind("dataList", recyclerViewBinding);
        vm().bindVmEventHandler(UserListViewModel.VME_TO_USER, (VmEventHandler<User>) (user) -> {
            ActivityNavigator.startUserActivity(this, user);
        });
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        // The empty view hides its button and shows a prompt that depends on the mode and on
        // whether the list belongs to the current user.
        StateViewFinder.findEmptyTextView(emptyView).setVisibility(View.GONE);
        StateViewFinder.findEmptyInfoView(emptyView).setText(vm().emptyListPromptText());
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_user_list;
    }

    @Override
    public void onErrorClick(View errorView) {
        super.onErrorClick(errorView);
        // Retrying from the error view reloads the list through the view model.
        vm().refresh();
    }
}
