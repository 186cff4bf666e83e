/*
 * Shows the newest-content tab as a pull-to-refresh list backed by NewestViewModel. initView
 * connects the refresh layout, the page's view delegate and the view model through
 * SmartRefreshComponent, and borrows RecommendFragment's spacing decoration. doBinding listens for
 * the view model's insert-publish event to reveal content and jump to the top.
 * doRecyclerViewBinding registers a binder for rows of articles still being published before the
 * common list bindings. A tab click scrolls to the top and refreshes.
 */
package com.draratro.android.module.home.view;

import android.view.View;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.refresh.RefreshStateHandler;
import com.draratro.android.module.article.ArticleUploadingBinder;
import com.draratro.android.module.base.ContentListFragment;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.home.viewmodel.NewestViewModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.utils.ResourceUtils;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.component.SmartRefreshComponent;

/**
 * 最新段页面
 */
@PageName("home_new")
public class NewestFragment extends ContentListFragment<NewestViewModel> implements MainTabClickListener {

    public static NewestFragment newInstance() {
        return new NewestFragment();
    }

    public NewestFragment() {
        // Set in the constructor, so it holds before any lifecycle callback runs.
        // RecommendFragment clears the same flag.
        mSubItemDetailSingleMode = false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        SmartRefreshComponent component = new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm());
        component.bindLoadingStateWithHandler(new RefreshStateHandler());

        SpaceItemDecoration itemDecoration = RecommendFragment.createSpaceItemDecoration(ResourceUtils.getColor(R.color.content_list_divider_color));
        mRecyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    protected void doBinding() {
        super.doBinding();
        vm().bindVmEventHandler(NewestViewModel.VM_EVENT_INSERT_PUBLISH_ITEM, (vmEvent) -> {
            getViewDelegate().showContent();
            // A new upload row is placed at index 0, so scrolling there brings it into view.
            // showContent runs first because the insert may be the list's first item.
            mRecyclerView.scrollToPosition(0);
        });
        // When the view model already holds items at binding time, content is shown right away
        // rather than waiting for the next load result.
        if (vm().getCount() > 0) {
            getViewDelegate().showContent();
        }
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);
        // Handles the rows that PublishContentListViewModel inserts for articles whose publish is
        // still running.
        builder.addItemBinder(new ArticleUploadingBinder(vm(), cardType()));
        bindNormalRecyclerViewBinding(builder);
    }

    @Override
    public void onTabClick() {
        scrollToTopAndRefresh();
    }
}
