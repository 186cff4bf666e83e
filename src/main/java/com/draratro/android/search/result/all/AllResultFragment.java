/*
 * Shows the combined search results page, with a header holding a hashtag list and a user list
 * above the paged content list, all fed by AllResultViewModel. The fragment arguments give the
 * first keyword and search type. search() later swaps the keyword and reloads from the top.
 * headerView() creates the two inner RecyclerViews while the main list is built, and doBinding()
 * ties each one to view-model keys for its items and visibility. Both inner lists are registered
 * for item exposure when the header is built and unregistered in onDestroyView.
 */
package com.draratro.android.search.result.all;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.LoginHelper;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.module.base.ContentListFragment;
import com.draratro.android.search.ISearchView;
import com.draratro.android.search.SearchViewHelper;
import com.draratro.android.search.recommend.HashTagItemBinder;
import com.draratro.android.follow.userlist.UserListBinding;
import com.draratro.android.stat.PageName;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.ListPageViewModel;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;
import com.gallavik.pin.module.user.userinfo.User;

import java.util.Collections;
import java.util.Map;

@PageName("search_all")
public class AllResultFragment extends ContentListFragment<AllResultViewModel> implements ISearchView {

    private RecyclerView mRvUser;
    private RecyclerView mRvTopic;
    private View mMoreViewOfUserView;
    private View.OnClickListener mMoreUserClickListener;

    /**
     * Returns this so the call can be chained. The field is read only when moreViewOfUserView()
     * builds the footer, so a later call changes the field but not the footer's click handler.
     */
    public AllResultFragment setMoreUserClickListener(View.OnClickListener moreUserClickListener) {
        mMoreUserClickListener = moreUserClickListener;
        return this;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the key changes, setSearchKey cancels any current load and empties the content
        // list; the search type is stored only for click stats.
        vm().setSearchKey(getArgumentsSafe().getString("search_key"));
        vm().setSearchType(getArgumentsSafe().getInt("search_type"));
    }

    @NonNull
    @Override
    protected Map<String, String> statPageShowPublicParams() {
        // Page-show stats carry the same search parameters as item exposure, both built from the
        // fragment arguments.
        return itemExposureParams();
    }

    @NonNull
    @Override
    protected Map<String, String> itemExposureParams() {
        return SearchViewHelper.buildSearchParams(getArgumentsSafe());
    }

    @Override
    protected void initView(View root) {
        super.initView(root);
        // Pull-to-refresh is off. When loading ends in STATE_REFRESH_ERROR the handler shows the
        // empty view, and every other state falls to the default branch and is left alone.
        mSmartRefreshLayout.setEnableRefresh(false);
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), (ListPageViewModel) vm())
                .bindLoadingStateWithHandler((state, refreshLayout, delegate) -> {
                    switch (state) {
                        case STATE_REFRESH_ERROR:
                            delegate.showEmpty();
                            break;
                        default:
                            break;
                    }
                    return false;
                });

        final int bottomSpace = DensityUtil.dp2px(16f);
        // Every item of the main list gets 16dp of space below it.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(0, SpaceItemDecoration.SIDE_BOTTOM, (side, position, index) -> bottomSpace));
    }

    @Override
    protected void doBinding() {
        // Needs mRvTopic and mRvUser already assigned by headerView(), since the observers and
        // both bindings below use them; each key matches a constant that AllResultViewModel sets
        // after a refresh.
        super.doBinding();
        vm().bind("topic_visible", new ValueObserver<Boolean>() {
            @Override
            protected void onValueChanged(Boolean value) {
                mRvTopic.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
        RecyclerViewBinding hashTagBind = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvTopic)
                .setClickHandler("",(ListItemViewEventHandler<HashTagInfo>) (event, position, tag, extra, view) -> {
                    ActivityNavigator.openHashTag(getContext(), tag);
                })
                .addItemBinder(new HashTagItemBinder(pageName()))
                .build();
        vm().bind("topic_list", Collections.emptyList(), hashTagBind);

        vm().bind("user_visible", new ValueObserver<Boolean>() {
            @Override
            protected void onValueChanged(Boolean value) {
                mRvUser.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
        vm().bind("user_more_visible", new ValueObserver<Boolean>() {
            @Override
            protected void onValueChanged(Boolean value) {
                mMoreViewOfUserView.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
        // moreViewOfUserView() also assigns mMoreViewOfUserView, which the user_more_visible
        // observer toggles. The lambda given to UserListBinding runs its runnable from the
        // LoginHelper.checkLogin callback and hands checkLogin's result to setDelayAction.
        RecyclerViewBinding userListBind = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvUser)
                .addFooterView(moreViewOfUserView(),true)
                .setClickHandler("", (ListItemViewEventHandler<User>) (event, position, user, extra, view) -> {
                    ActivityNavigator.startUserActivity(getActivity(), user);
                })
                .addItemBinder(new UserListBinding(vm(), false, pageName(),
                        runnable -> setDelayAction(LoginHelper.checkLogin(getContext(), loggedIn -> runnable.run()))))
                .build();
        vm().bind("user_list", userListBind);
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder binderBuilder) {
        // Calling headerView() here is what assigns mRvTopic and mRvUser, and the header puts both
        // lists above the content items.
        binderBuilder.addHeaderView(headerView(), true);
        bindHomeRecyclerViewBinding(binderBuilder);
    }

    private View moreViewOfUserView() {
        // Inflated against mRvUser without attaching, so its layout params suit that parent. The
        // wrapper fills the row width, and the user_more_visible observer hides only the inner
        // view, leaving the wrapper in the list.
        mMoreViewOfUserView = LayoutInflater.from(getContext()).inflate(R.layout.layout_search_all_user_more,mRvUser,false);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.addView(mMoreViewOfUserView);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        ViewUtils.setThrottledClickListener(mMoreViewOfUserView,mMoreUserClickListener);
        return frameLayout;
    }

    private View headerView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_search_all_header, mRecyclerView, false);

        mRvTopic = root.findViewById(R.id.rv_hot_topic);
        mRvUser = root.findViewById(R.id.rv_users);

        // Both inner lists count toward exposure stats until onDestroyView removes them.
        addExposureViewContainer(mRvTopic);
        addExposureViewContainer(mRvUser);

        mRvTopic.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // Each topic gets a 0.5dp divider in the divider colour, converted on every call; the user
        // list below reuses one converted value.
        mRvTopic.addItemDecoration(new SpaceItemDecoration(getResources().getColor(R.color.divider_color), SpaceItemDecoration.SIDE_BOTTOM, (side, position, index) -> DensityUtil.dp2px(0.5f)));

        // The 0.5dp divider size, the same as the topic list uses.
        final int dividerHeight = DensityUtil.dp2px(0.5f);
        mRvUser.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvUser.addItemDecoration(new SpaceItemDecoration(getResources().getColor(R.color.divider_color),SpaceItemDecoration.SIDE_BOTTOM, (side, position, index) -> dividerHeight));

        return root;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeExposureViewContainer(mRvTopic);
        removeExposureViewContainer(mRvUser);
    }

    @Override
    public void search(String filter) {
        // setSearchKey returns false for an unchanged keyword, so repeating a search does nothing.
        // On a change the list scrolls back to the header before reloading.
        if (vm() != null && vm().setSearchKey(filter)) {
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
    protected int getContentLayoutResId() {
        return R.layout.qx_layout_smart_refresh;
    }

    @Override
    protected boolean isCardMenuEnable() {
        return false;
    }

}
