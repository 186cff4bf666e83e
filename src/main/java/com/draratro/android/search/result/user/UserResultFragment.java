/*
 * Shows user search results in a list that this fragment builds and binds itself. onPageInit runs
 * initView, then doBinding, then a refresh, in that order: initView finds the views that doBinding
 * needs, and the refresh comes only once the list is bound. A row click goes to the view model,
 * which reports a stat and then fires VME_TO_USER; the handler bound here opens that user's page.
 * search() swaps the keyword and reloads only when it changed.
 */
package com.draratro.android.search.result.user;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.LoginHelper;
import com.draratro.android.follow.userlist.UserListBinding;
import com.draratro.android.search.ISearchView;
import com.draratro.android.search.SearchViewHelper;
import com.draratro.android.stat.PageName;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Map;

@PageName("search_user")
public class UserResultFragment extends WeltezoBaseFragment<UserResultListViewModel> implements ISearchView {
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mSmartRefreshLayout;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vm().setSearchKey(getArgumentsSafe().getString("search_key"));
        vm().setSearchType(getArgumentsSafe().getInt("search_type"));
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        return SearchViewHelper.buildSearchParams(getArgumentsSafe());
    }

    /**
     * Assigns mRecyclerView and mSmartRefreshLayout, so it must run before doBinding or search
     * scrolling can use them.
     */
    protected void initView(View view) {
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mSmartRefreshLayout = view.findViewById(R.id.refresh_layout);
        mSmartRefreshLayout.setReboundInterpolator(f -> EaseInterpolators.REBOUND.getInterpolation(f));
        // Refresh by pulling down is off; paging goes through load-more, which
        // SmartRefreshComponent ties to the view model's loading state.
        mSmartRefreshLayout.setEnableRefresh(false);
        SmartRefreshComponent smartRefreshComponent =
                new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm());
        smartRefreshComponent.bindLoadingState();

        // With no item animator, list replacements on a new keyword show at once without change
        // animations.
        mRecyclerView.setItemAnimator(null);
        int padding = DensityUtil.dp2px(0.5f);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        int dividerColor = getResources().getColor(R.color.divider_color);
        // Draws a 0.5dp bar in the divider color under every row; the size lambda ignores side,
        // position and index.
        SpaceItemDecoration spaceItemDecoration =
                new SpaceItemDecoration(dividerColor, SpaceItemDecoration.SIDE_BOTTOM, (side, position, index) -> padding);
        mRecyclerView.addItemDecoration(spaceItemDecoration);
    }

    protected void doBinding() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Row clicks are routed to the view model under VIEW_EVENT_CLICK_ITEM. The action handed
        // to UserListBinding is wrapped in runAfterLogin and kept through setDelayAction, so it
        // runs only after the user is logged in. Each bound row's stats also carry the search
        // parameters from the arguments.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setClickHandler(UserResultListViewModel.VIEW_EVENT_CLICK_ITEM, vm())
                .addItemBinder(new UserListBinding(vm(), false,
                        pageName(), r -> setDelayAction(LoginHelper.runAfterLogin(getContext(), z -> r.run())))
                        .setStatArgsProvider(() -> SearchViewHelper.buildSearchParams(getArgumentsSafe())))
                .build();
        // Links the view model's dataList value to this list, so clearing or appending there
        // updates the rows.
        vm().bind("dataList", binding);

        // Opens the clicked user's page when the view model fires VME_TO_USER with that User.
        vm().bindVmEventHandler(UserResultListViewModel.VME_TO_USER,
                (VmEventHandler<User>) user -> ActivityNavigator.startUserActivity(getActivity(), user));
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        initView(getView());
        doBinding();
        vm().refresh();
    }

    @Override
    public void search(String newStr) {
        // Same rule as the post results page: it acts only when the keyword changed, scrolling to
        // the top and then reloading.
        if (vm() != null && vm().setSearchKey(newStr)) {
            if (mRecyclerView != null) {
                mRecyclerView.scrollToPosition(0);
            }
            vm().refresh();
        }
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        SearchViewHelper.showEmptyState(emptyView);
    }

    @Override
    public void onErrorClick(View view) {
        super.onErrorClick(view);
        // Retries from the first page after the error view is tapped.
        vm().refresh();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.qx_layout_smart_refresh;
    }
}
